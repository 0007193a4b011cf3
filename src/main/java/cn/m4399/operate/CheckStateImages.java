package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * The unchecked and checked images of a check box's button, read by name from its state-list
 * drawable: the item with state_checked="true" is the checked image, an item without it the
 * unchecked one. What the drawable does not give keeps the default name.
 */
class CheckStateImages {
    String unchecked;
    String checked;

    void resolve(int drawableRes, String defUnchecked, String defChecked) {
        // Defaults are set first, so a 0 resource, a missing drawable or a parse error still
        // leaves both names set.
        unchecked = defUnchecked;
        checked = defChecked;
        if (drawableRes == 0) {
            return;
        }
        try {
            XmlResourceParser parser = ResUtils.getResources().getXml(drawableRes);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                // Only <item> start tags count; the selector and any other tags are passed over.
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                boolean isChecked = false;
                String name = null;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String attr = parser.getAttributeName(i);
                    if ("state_checked".equals(attr)) {
                        isChecked = parser.getAttributeBooleanValue(i, false);
                    } else if ("drawable".equals(attr)) {
                        name = ViewAttrParser.resourceName(parser.getAttributeResourceValue(i, 0), null);
                    }
                }
                // An item without a drawable is skipped. If several items match, the last one in
                // the file wins.
                if (name != null) {
                    if (isChecked) {
                        checked = name;
                    } else {
                        unchecked = name;
                    }
                }
            }
        } catch (Exception e) {
            // A bad resource is logged, and any names read before the failure are kept.
            Logger.verboseObject(e.getMessage());
        }
    }
}
