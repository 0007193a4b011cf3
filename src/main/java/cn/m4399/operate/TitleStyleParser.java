/*
 * Reads the title text size and color out of an XML resource. parseXmlStyle walks every start tag;
 * a tag whose id is the title view id goes to parseAttributes, and onAttribute keeps textSize
 * parsed as sp and textColor. Parse errors are printed and leave the fields as they were.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TitleStyleParser extends ViewAttrParser {
    int textSize;
    int textColor;

    void parseStyle(int id) {
        try {
            parseXmlStyle(id);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void onAttribute(String attr, String value, int id) {
        if ("textSize".equals(attr)) {
            textSize = parseSp(value, 16);
        } else if ("textColor".equals(attr)) {
            textColor = parseColor(value, 0xff333333);
        }
    }

    void parseXmlStyle(int id) throws XmlPullParserException, IOException {
        XmlResourceParser xrp = ResUtils.resources().getXml(id);
        while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xrp.getEventType() == XmlPullParser.START_TAG) {
                int resId = XmlLayoutParser.findIdAttribute(xrp);
                // Every matching tag is parsed, so if several carry the title id, the last one's
                // values win.
                if (resId != 0 && onAttributeResource(resId)) {
                    parseAttributes(xrp);
                }
            }
            xrp.next();
        }
    }

    @Override
    boolean onAttributeResource(int id) {
        return ResUtils.id("ct_account_webview_title") == id;
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + textSize +
                ", titleTvColor=" + textColor +
                '}';
    }
}
