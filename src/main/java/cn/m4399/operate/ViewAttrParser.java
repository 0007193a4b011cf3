/*
 * Turns raw XML attribute strings into colors, sizes, strings and resource names, and each helper
 * returns a caller-supplied default when the value cannot be read. Values starting with "@" are
 * read as numeric resource ids and resolved through ResUtils. parseAttributes walks the current
 * tag's attributes and hands each one to the subclass through onAttribute.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

abstract class ViewAttrParser {
    /**
     * Computed once, at class load, in dp: a 1920-pixel-high screen at density 3.0 gives 640.
     */
    protected static int screenHeight = screenHeightDp();

    static int screenHeightDp() {
        DisplayMetrics dm = ResUtils.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    static int parseColor(String colorStr, int defColor) {
        int result;
        try {
            // A value such as "@2131099650" is resolved as a color resource; otherwise
            // Color.parseColor reads forms like "#FF0000". Any failure, including a null string,
            // prints the stack trace and returns defColor.
            if (colorStr.startsWith("@")) {
                int resId = Integer.parseInt(colorStr.replace("@", ""));
                result = ResUtils.getResources().getColor(resId);
            } else {
                result = Color.parseColor(colorStr);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = defColor;
        }
        return result;
    }

    static String resourceName(int resourceId, String defName) {
        String result;
        try {
            // Falls back to defName when the id is not known to the resources.
            result = ResUtils.getResources().getResourceEntryName(resourceId);
        } catch (Throwable e) {
            e.printStackTrace();
            result = defName;
        }
        return result;
    }

    /**
     * Parse dip value, either of dip and dimen value.
     *
     * @param attrValue   Attribute value
     * @param defaultDimen Default value if ignore exceptions
     * @return Result (unit is dp)
     */
    static int parseDip(String attrValue, int defaultDimen) {
        int result;
        try {
            // For example, "16dip" gives 16, "12.9dip" truncates to 12, and "16dp" matches neither
            // branch and returns the default. An "@id" dimension is read in pixels and then
            // converted by DisplayUtils.pxToSp.
            if (attrValue.endsWith("dip")) {
                result = (int) Float.parseFloat(attrValue.replace("dip", ""));
            } else if (attrValue.startsWith("@")) {
                result = DisplayUtils.pxToSp(ResUtils.dimenPixels(
                        Integer.parseInt(attrValue.replace("@", ""))
                ));
            } else {
                result = defaultDimen;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = defaultDimen;
        }
        return result;
    }

    static String parseString(String attrValue, int defaultStringId) {
        String result;
        try {
            // Plain text is returned unchanged; a null or unreadable "@" value falls back to the
            // string with defaultStringId.
            if (attrValue.startsWith("@")) {
                int resId = Integer.parseInt(attrValue.replace("@", ""));
                result = ResUtils.getString(resId);
            } else {
                result = attrValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = ResUtils.getString(defaultStringId);
        }
        return result;
    }

    static int parseSp(String attrValue, int defaultDimen) {
        int result;
        try {
            // Follows the parseDip rules with the "sp" suffix: "14sp" gives 14 and "14px" gives
            // the default.
            if (attrValue.endsWith("sp")) {
                result = (int) Float.parseFloat(attrValue.replace("sp", ""));
            } else if (attrValue.startsWith("@")) {
                result = DisplayUtils.pxToSp(ResUtils.dimenPixels(
                        Integer.parseInt(attrValue.replace("@", ""))
                ));
            } else {
                result = defaultDimen;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = defaultDimen;
        }
        return result;
    }


    /**
     * Passes every attribute of the current tag to onAttribute.
     */
    void parseAttributes(XmlResourceParser parser) {
        int attributeCount = parser.getAttributeCount();
        for (int index = 0; index < attributeCount; index++) {
            String attrName = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            // Gives 0 when the attribute is not a resource reference.
            int attrResourceValue = parser.getAttributeResourceValue(index, 0);
            onAttribute(attrName, attrValue, attrResourceValue);
        }
    }

    abstract boolean onAttributeResource(int resId);

    abstract void onAttribute(String name, String value, int resourceValue);
}
