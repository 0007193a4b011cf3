/*
 * Picks the carrier-specific login entry and initialises it, reporting the outcome to a
 * ProviderListener. initLogin detects the carrier, resolves a service name from the client config
 * and asks the carrier for an authenticator. A cached entry with the same token is reused without
 * re-initialising; a different one replaces the cache and is initialised asynchronously. Failures
 * resolve with code -10008 and the over-limit message and are reported as a "select_p3rd" event.
 */
package login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayPresenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StatReporter2;
import result.Result;

class LoginManager2 {
    // 实际使用的登录入口
    private PayPresenter impl;

    /**
     * 上报登录方式选取结果
     *
     * @param response 登录方式选取结果
     */
    private void reportSelectEvent(final Result<?> response) {
        StatReporter2.report(new ErrorReportBuilder()
                .action("select_p3rd")
                .result(response).build());
    }

    /**
     * Only the mobile network type is queried; the result decides whether a detection failure gets
     * reported.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager
                = (ConnectivityManager) AppContext.getContext().getSystemService
                (Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return mobNetInfo != null && mobNetInfo.isConnected();
    }

    void initLogin(final ClientConfig params, final ProviderListener callback) {
        // 判断当前的运营商类型
        final Carrier currentInCarrier = Carrier.detect();

        Logger.verbose("****** x.0 Init LoginImpl, %s ----> %s",
                impl != null ? impl.getToken() : Carrier.Other,
                currentInCarrier.name());

        // 运营商检测失败
        if (currentInCarrier == Carrier.Other) {
            impl = null;

            // 取消流程
            final String message = ResUtils.getString(ResUtils.stringId(
                    "m4399_login_error_over_limit"));
            callback.onResolved(-10008, message, null);
            // 上报
            if (isNetworkConnected() && !TextUtils.isEmpty(Carrier
                    .getSimOperator())) {
                Result<LoginResponse> response = new Result<>(-10008, false, message);
                reportSelectEvent(response);
            }
        } else {
            boolean newPhoneNo = LoginManager.getInstance().getErrorResult().isNewPhoneNo();
            // The enum name in lower case serves both as the service type and as the key for the
            // provider alias, which falls back to "unknown".
            String serviceType = currentInCarrier.name().toLowerCase();
            String mnName = params.resolveMinorType(newPhoneNo, serviceType);
            Logger.verbose("****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    newPhoneNo, mnName, serviceType);
            // 取新的登录入口
            PayPresenter prevImpl = currentInCarrier.createAuthenticator(mnName,
                    Carrier.providerAlias.getOrDefault(serviceType, "unknown"));

            // With no authenticator, the code and message are the same as above, but the failure
            // is reported without the network and SIM checks.
            if (prevImpl == null) {
                 // 无可用的登录入口，终止登录
                 String message = ResUtils.getString(ResUtils.stringId("m4399_login_error_over_limit"));
                 callback.onResolved(-10008, message, null);
                 Result<LoginResponse> response = new Result<>(-10008, false, message);
                 reportSelectEvent(response);
            } else if (impl == null || !impl.getToken().equals(prevImpl.getToken())) {
                // 使用新的登录入口
                impl = prevImpl;

                impl.submitOrder(params, new LoginCallback() {
                    @Override
                    public void onComplete(long errorCode, String accessToken) {
                        Logger.verbose("****** x.1 Init LoginImpl: %s, %s",
                                errorCode, accessToken);
                        Logger.debugFormat(
                                "====== x.1 Init LoginImpl: %s, %s",
                                errorCode, accessToken);
                        // A failed init keeps no login entry, so the next call initialises again.
                        if (errorCode != 0) {
                            impl = null;
                        }
                        // 成功时回传登录入口
                        callback.onResolved(errorCode, accessToken,
                                errorCode == 0 ? impl : null);
                    }
                });
            } else {
                // The token matches the cached entry, so the listener is resolved at once with
                // code 0 and an empty message, and submitOrder is not called again.
                Logger.verbose("****** x.1 Use current LoginImpl ");

                callback.onResolved(0, "", impl);
            }
        }
    }

    // 获取运营商登录方式
    PayPresenter getImpl() {
        return impl;
    }

    interface ProviderListener {
        void onResolved(long errorCode, String message, PayPresenter imp);
    }
}
