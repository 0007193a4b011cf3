/*
 * Clears local and server-side login state on logout or expiry. clearLoginState reports the logout
 * for a valid user, clears the coupon delay data, optionally runs the account logout flow and
 * resets the saved cloud extra. logout builds on it, and logoutAccount repeats part of those
 * steps; both then tell the session listener.
 */
package cn.m4399.operate.account;

import java.util.Map;

import cn.m4399.operate.InitCallback;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class LoginSession {
    static void logout() {
        clearLoginState(DeviceManager.getInstance().getUser(), true);
        SessionManager.LoginListener listener = SessionManager.getInstance().getListener();
        if (listener != null) {
            listener.onFinish(false);
        }
    }

    /**
     * The request is fired with no callback, so the reply is not read and a failed report does not
     * affect the local clearing.
     */
    private static void reportLogout(UserModel user) {
        Map params = DeviceManager.getInstance().buildRequestParams(user.uid);
        params.put("state", user.state);

        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth-out.html")
                .addBodyParams(params)
                .fire();
    }

    /**
     * Clear the login state when logout or expired
     *
     * @param user      logined user
     * @param needRetry whether the logout flow runs as well
     */
    static void clearLoginState(UserModel user, boolean needRetry) {
        // Only a valid user is reported to the server; the local clearing below runs in every
        // case.
        if (user.isValid()) {
            reportLogout(user);
        }

        // Clear launch info
        if (DeviceManager.getInstance().getCouponDelayManager() != null) {
            DeviceManager.getInstance().getCouponDelayManager().clear();
        }

        if (needRetry) {
            AccountFlows.logout();
        }
        SharedPrefs.saveString("key_cloud_ext", "");
    }

    /**
     * Clear logged user when used logout or account expired. Inform the game about the failure.
     */
    static void logoutAccount(boolean isUserLogout) {
        // Unlike clearLoginState, this runs the logout flow unconditionally, resets init to
        // failed, destroys the anti-addiction tool and shows the intercept dialog; its server
        // report is built from the device params rather than the per-user request params.
        UserModel user = DeviceManager.getInstance().getUser();
        if (user.isValid()) {
            // Clear launch info
            if (DeviceManager.getInstance().getCouponDelayManager() != null) {
                DeviceManager.getInstance().getCouponDelayManager().clear();
            }

            // Add params
            Map params = DeviceManager.getInstance().getDeviceParams();
            params.put("state", user.state);

            HttpRequestBuilder.post()
                    .setUrl("https://m.4399api.com/openapiv2/oauth-out.html")
                    .addBodyParams(params)
                    .fire();
        }

        AccountFlows.logout();
        OperateSdk.finishInit(false, new InitCallback());

        DeviceManager.getInstance().getAntiTool().destroy();

        // Inform the client about the logout
        SessionManager.LoginListener listener = SessionManager.getInstance().getListener();
        if (listener != null) {
            listener.onFinish(isUserLogout);
        }

        LoginInterceptor.showInterceptDialog(DeviceManager.getInstance().getActivity());
    }
}
