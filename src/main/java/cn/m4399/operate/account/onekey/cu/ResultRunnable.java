/*
 * Completes a login attempt on the UI thread: a successful result stores the access code on the
 * provider and starts the token exchange, while a failure ends the login with its code and
 * message.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.ParamMap;
import result.Result;
import login.LoginManager;

/**
 * Run on UI thread.
 */
class ResultRunnable implements Runnable {
    final LoginResultCallback loginCallback;
    final Result result;

    ResultRunnable(LoginResultCallback loginCallback, Result result) {
        this.loginCallback = loginCallback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.isSuccess()) {
            // The activity passes accessCode as data, so this becomes the accessToken that
            // addParams signs.
            loginCallback.provider.accessToken = (String) result.data();

            ParamMap params = new ParamMap<>();
            if (loginCallback.provider.newUser) {
                params.add("action", "confirm_login");
            }
            // Config extras are merged first; addParams then adds the signed fields to the same
            // map.
            params.putAll(loginCallback.provider.config.getExtraParams());

            loginCallback.provider.loginClient.exchangeTokenOrRetry(loginCallback.provider.loginSessionId,
                    loginCallback.provider.addParams("", params), loginCallback.eventCallback,
                    loginCallback.itemsCallback);
        } else {
            LoginManager.finishLogin(loginCallback.eventCallback, result.code(), result.message());
        }
        // Reset preLoginStatus, forcing get newer access code.
        loginCallback.provider.preLoginHelper.resetStatus();
        // With the callback cleared, a later result from the same activity only shows the
        // no-listener toast.
        loginCallback.provider.loginCallback = null;
    }
}
