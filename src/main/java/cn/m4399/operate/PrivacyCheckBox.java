/*
 * Collects the privacy check box's width, height and its checked and unchecked image names from
 * parsed layout attributes.
 */
package cn.m4399.operate;

final class PrivacyCheckBox extends ViewAttrParser {
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    void onAttribute(String key, String value, int index) {
        if ("layout_width".equals(key)) {
            // Width and height both go through parseDip with 14 as the second argument.
            this.width = parseDip(value, 14);
        } else if ("layout_height".equals(key)) {
            this.height = parseDip(value, 14);
        } else if ("button".equals(key)) {
            CheckStateImages res = new CheckStateImages();
            // resolve gets the attribute index and two image names, and the fields copy its
            // unchecked and checked results.
            res.resolve(index, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            this.imgUnchecked = res.unchecked;
            this.imgChecked = res.checked;
        }
    }

    @Override
    boolean onAttributeResource(int index) {
        // True only when the index equals the id of the ct_auth_privacy_checkbox view.
        return ResUtils.viewId("ct_auth_privacy_checkbox") == index;
    }

    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }
}
