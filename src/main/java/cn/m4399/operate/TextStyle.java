/*
 * Reads textSize and textColor attributes and keeps a top margin of one quarter of the screen
 * height.
 */
package cn.m4399.operate;

final class TextStyle extends ViewAttrParser {
    int textSize;
    int textColor;
    /**
     * Evaluated once per instance, after the superclass constructor; for example a screenHeight of
     * 1920 gives 480.
     */
    final int marginTop = screenHeight >> 2;

    @Override
    void onAttribute(String key, String value, int which) {
        if ("textSize".equals(key)) {
            // 20 is passed to parseSp as the fallback size, and an opaque black color is passed to
            // parseColor below.
            textSize = parseSp(value, 20);
        } else if ("textColor".equals(key)) {
            textColor = parseColor(value, 0xff000000);
        }
    }

    @Override
    public boolean onAttributeResource(int value) {
        // Accepts only the resource id ct_account_insensitive_phone.
        return ResUtils.getIdRes("ct_account_insensitive_phone") == value;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }
}
