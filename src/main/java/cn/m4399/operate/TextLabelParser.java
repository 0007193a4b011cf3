/*
 * Collects the layout attributes of the one-tap login text view: left and right margins in dip,
 * the text, the size in sp and the colour. Each parse call gets a fallback value, and
 * onAttributeResource selects which XML element is read.
 */
package cn.m4399.operate;

final class TextLabelParser extends ViewAttrParser {
    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    void onAttribute(String name, String value, int index) {
        if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 10);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 10);
        } else if ("text".equals(name)) {
            // The fallback text is the ct_account_label_login_one_tap string resource.
            text = parseString(value, ResUtils.getStringId("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 16);
        } else if ("textColor".equals(name)) {
            // 0xffffffff is opaque white.
            textColor = parseColor(value, 0xffffffff);
        }
    }

    @Override
    public boolean onAttributeResource(int attrId) {
        // Claims only the element whose id is ct_account_login_text, so XmlLayoutParser passes
        // only that tag's attributes here.
        return ResUtils.getId("ct_account_login_text") == attrId;
    }

    @Override
    public String toString() {
        return "$classname{"
                + ", marginLeft=" + marginLeft
                + ", marginRight=" + marginRight
                + ", text='" + text + '\''
                + ", textColor=" + textColor
                + '}';
    }
}
