/*
 * Builder-style configuration for the privacy policy shown on the account auth page. Each setter
 * returns this so calls can be chained, and the getters expose the stored values. Layout and
 * string resource ids are looked up by name when an instance is created. The page spec is built
 * lazily with defaults when none was set.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

/**
 * Config for the privacy policy of the account auth page.
 */
public class PrivacyPolicyConfig extends BaseConfig {

    private ClickableLink[] links;
    private PrivacyInfo pageSpec;
    private int dialogRes;
    private int dialogStyleRes;
    private int titleTheme;
    private String appName;
    /**
     * These ids are resolved in field initializers, so ResUtils must already be able to look up
     * resources when the config is constructed.
     */
    private int defaultAppNameRes = ResUtils.stringId("ct_account_default_app_name");
    private int authActivityRes = ResUtils.layoutId("ct_account_auth_activity");
    private boolean clickableFlag = false;
    private int privacyDialogRes = ResUtils.layoutId("ct_account_privacy_dialog");
    private int privacyWebViewRes = ResUtils.layoutId("ct_account_privacy_webview_activity");
    private int privacyTitleRes;
    private int privacyBodyRes;

    /**
     * Options are merged into the inherited extraParams, and a key given again replaces its
     * earlier value.
     */
    public PrivacyPolicyConfig setOptions(java.util.Map<String, String> options) {
        extraParams.putAll(options);
        return this;
    }

    public PrivacyPolicyConfig setPageSpec(PrivacyInfo pageSpec) {
        this.pageSpec = pageSpec;
        return this;
    }

    public PrivacyPolicyConfig setClickableFlag(boolean clickableFlag) {
        this.clickableFlag = clickableFlag;
        return this;
    }

    public PrivacyPolicyConfig setLinks(ClickableLink... links) {
        this.links = links;
        return this;
    }

    public ClickableLink[] getLinks() {
        return links;
    }

    public int getTitleTheme() {
        return titleTheme;
    }

    public int getDialogRes() {
        return dialogRes;
    }

    public int getDialogStyleRes() {
        return dialogStyleRes;
    }

    public int getAuthActivityRes() {
        return authActivityRes;
    }

    /**
     * True both for a null array and for an empty one, such as setLinks() called with no
     * arguments.
     */
    public boolean hasNoLinks() {
        return links == null || links.length <= 0;
    }

    public boolean isClickable() {
        return clickableFlag;
    }

    public int getPrivacyDialogRes() {
        return privacyDialogRes;
    }

    public int getPrivacyWebViewRes() {
        return privacyWebViewRes;
    }

    public PrivacyInfo getPageSpec() {
        if (pageSpec == null) {
            // Use the default settings.
            String name = TextUtils.isEmpty(appName) ? ResUtils.getString(defaultAppNameRes) : appName;
            pageSpec = new PrivacyInfo(ResUtils.stringId("ct_account_fmt_link_privacy_activity"),
                new PrivacyInfo.Privacy[]{
                    new PrivacyInfo.OperatorPrivacy(0),
                    new PrivacyInfo.Privacy(name, 0)});
        }
        return pageSpec;
    }

    public int getPrivacyTitleRes() {
        return privacyTitleRes;
    }

    public int getPrivacyBodyRes() {
        return privacyBodyRes;
    }

    /**
     * Pairs a link's text resource id with the listener run when that link is clicked.
     */
    public static final class ClickableLink {
        public final int textRes;
        public final View.OnClickListener clickListener;

        public ClickableLink(int textRes, final View.OnClickListener clickListener) {
            this.textRes = textRes;
            this.clickListener = clickListener;
        }
    }
}
