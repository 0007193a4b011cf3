/*
 * Stand-in for the login page settings of China Telecom's one-key login SDK (see AccountAuth): the
 * page's layout and the ids of the views it drives (back, number, brand, login button, its
 * loading and text, other login way, privacy box and text), the privacy dialog's and privacy web
 * page's layouts and views, and the page's enter and exit animations.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    int layoutId;
    int navReturnId, phoneId, brandId, loginButtonId, loadingId, loginTextId, otherLoginId,
            checkBoxId, privacyTextId;
    int dialogLayoutId, dialogPrivacyId, dialogCancelId, dialogConfirmId;
    int webLayoutId, webReturnId, webProgressId, webViewId;
    int enterAnim, exitAnim, finishEnterAnim, finishExitAnim;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int layoutId) {
            config.layoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton,
                                              int loading, int loginText, int otherLogin,
                                              int checkBox, int privacyText) {
            config.navReturnId = navReturn;
            config.phoneId = phone;
            config.brandId = brand;
            config.loginButtonId = loginButton;
            config.loadingId = loading;
            config.loginTextId = loginText;
            config.otherLoginId = otherLogin;
            config.checkBoxId = checkBox;
            config.privacyTextId = privacyText;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            config.dialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            config.dialogPrivacyId = privacy;
            config.dialogCancelId = cancel;
            config.dialogConfirmId = confirm;
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            config.webLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int back, int progress, int webView) {
            config.webReturnId = back;
            config.webProgressId = progress;
            config.webViewId = webView;
            return this;
        }

        public Builder setStartActivityTransition(int enter, int exit) {
            config.enterAnim = enter;
            config.exitAnim = exit;
            return this;
        }

        public Builder setFinishActivityTransition(int enter, int exit) {
            config.finishEnterAnim = enter;
            config.finishExitAnim = exit;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
