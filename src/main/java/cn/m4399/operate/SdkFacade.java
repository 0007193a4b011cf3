/*
 * Static entry points that forward straight to the login.LoginManager singleton: attach goes to
 * init, setListener to fetchLoginResult, and openPage to login.
 */
package cn.m4399.operate;

import android.app.Activity;

public class SdkFacade {

    public static void openPage(Activity act,
                                final EventCallback2 callback,
                                final ItemsCallback itemsCallback,
                                final PrivacyPolicyConfig privacyConfig) {
        login.LoginManager.getInstance().login(act, callback, itemsCallback, privacyConfig);
    }

    public static void setListener(final LoginCallback callback) {
        login.LoginManager.getInstance().fetchLoginResult(callback);
    }

    public static void attach(final RequestOptions options, KeyValueBuilder kv, LoginCallback callback) {
        login.LoginManager.getInstance().init(options, kv, callback);
    }
}
