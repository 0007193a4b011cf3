/*
 * Walks a compiled XML layout resource. For each start tag that has an id, it hands the parser to
 * every ViewAttrParser that claims that id. Parse errors are printed and swallowed, so the parsers
 * keep whatever they read before the failure.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 简易的 XML Layout 解析器。
 */
public class XmlLayoutParser {
    static int findIdAttribute(XmlResourceParser parser) {
        for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
            String name = parser.getAttributeName(i);
            // The first attribute named id wins. Its resource value, or 0 when it is not a
            // resource reference, is returned, and 0 also means no id attribute.
            if (name.equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }

        return 0;
    }

    private void parseXml(int resource, ViewAttrParser... parsers)
            throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResUtils.getResources().getXml(resource);

        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                int id = XmlLayoutParser.findIdAttribute(parser);
                if (id != 0) {
                    for (ViewAttrParser child : parsers) {
                        // More than one parser may claim the same id, and each then reads the same
                        // tag's attributes.
                        if (child.onAttributeResource(id)) {
                            child.parseAttributes(parser);
                        }
                    }
                }
            }

            // next() advances to the following event until END_DOCUMENT stops the loop.
            parser.next();
        }
    }

    public void parseLayout(int resource, ViewAttrParser... parsers) {
        try {
            // Errors never reach the caller; a failed parse just leaves the parsers partly filled.
            parseXml(resource, parsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
