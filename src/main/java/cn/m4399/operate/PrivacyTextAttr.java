/*
 * Collects text styling for a privacy-consent text view from layout attributes and builds its
 * display text from a PrivacyInfo. Operator items appear as a placeholder token, and URL items are
 * kept for lookup by index. Each item kind's color falls back to the tag color when no item sets
 * it.
 */
package cn.m4399.operate;

import cn.m4399.operate.PrivacyInfo.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrivacyTextAttr extends ViewAttrParser {

    String text;
    int textSize;
    int textColor;

    private int opColor = android.R.color.transparent;
    private int tagColor;
    private int apColor = android.R.color.transparent;

    private final List<UrlPrivacy> privacyPairs = new ArrayList<>();

    @Override
    boolean onAttributeResource(int id) {
        // Only attributes of the view with the id ct_auth_privacy_text are parsed.
        return ResUtils.id("ct_auth_privacy_text") == id;
    }

    @Override
    void onAttribute(String resKey, String resValue, int resId) {
        if ("textColor".equals(resKey)) {
            // Each attribute falls back to a default when parsing fails: 0x66000000 text color, 12
            // sp size, 0xFF0090FF tag color.
            textColor = parseColor(resValue, 0x66000000);
        } else if ("textSize".equals(resKey)) {
            textSize = parseSp(resValue, 12);
        } else if ("tag".equals(resKey)) {
            tagColor = parseColor(resValue, 0xFF0090FF);
        }
    }

    /**
     * Each item fills one format argument in list order, so the format string needs as many
     * placeholders as there are items. When several items share a kind, the last one's type sets
     * that kind's color.
     */
    public void applyPrivacy(PrivacyInfo info) {
        final Privacy[] privacies = info.getPrivacies();
        String[] temp = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            final Privacy privacy = privacies[i];
            final boolean isOp = privacy instanceof OperatorPrivacy;

            temp[i] = isOp ? "$$运营商条款$$" : privacy.getName();
            if (isOp) {
                opColor = privacy.getType();
            } else if (privacy instanceof UrlPrivacy) {
                apColor = privacy.getType();
                privacyPairs.add((UrlPrivacy) privacy);
            }
        }

        // A non-null name is used as the format string; otherwise ResUtils.formatString builds the
        // text from the type.
        text = info.getName() != null
                ? String.format(info.getName(), temp)
                : ResUtils.formatString(info.getType(), temp);
    }

    int getOpColor() {
        // Transparent is the "not set" marker, so the tag color applies until an operator item
        // supplies a type.
        return opColor == android.R.color.transparent
                ? tagColor
                : opColor;
    }

    int getApColor() {
        return apColor == android.R.color.transparent
                ? tagColor
                : apColor;
    }

    String getPairNameAt(int index) {
        // Any index outside the list, such as -1 or the size, gives an empty string instead of
        // throwing.
        return index > -1 && index < privacyPairs.size()
                ? privacyPairs.get(index).getUrl()
                : "";
    }

    String getPairUrlAt(int index) {
        return index > -1 && index < privacyPairs.size()
                ? privacyPairs.get(index).getName()
                : "";
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }
}
