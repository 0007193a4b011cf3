/*
 * Obtains and caches the carrier pre-login status the rest of the login relies on. preLogin asks
 * UniAccountHelper for an access code, parses the reply into preLoginStatus and, when the phone
 * check is on, posts a signed check request that sets the new-number flag before the listener
 * fires. preLoginWithConfig stores the key, service name and check flag that every later pre-login
 * reuses, so it must run before ensurePreLogin triggers one. ensurePreLogin reuses a valid status,
 * and resetStatus invalidates it so the next login fetches a new code.
 */
package cn.m4399.operate.account.onekey.cu;

import result.Result;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StatBuilder;
import cn.m4399.operate.StatReporter2;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import login.Carrier;
import login.LoginManager;
import login.ClientConfig;
import login.ServerUrls;

import java.util.HashMap;
import java.util.Map;

/**
 * Pre-login and get access code with Unicom SDK.
 */
class CuPreLoginManager {
    /**
     * These three are set by preLoginWithConfig and reused by later pre-logins, including those
     * started from ensurePreLogin.
     */
    private String appKey;
    private String serviceName;
    private boolean checkPhone;
    /**
     * Null until the first SDK reply; replaced by parsing, by a failed phone check or by
     * resetStatus.
     */
    private CuPreLoginStatus preLoginStatus;

    private void preLogin(final ResultListener listener) {
        // Start to collect the data and report them.
        final StatBuilder builder = new StatBuilder()
                .service("unicom", serviceName, appKey)
                .action("pre_login").start();
        // Captured once and reused in error reports from both the SDK callback and the phone
        // check.
        final String currentNetwork = Carrier.getSimOperator();
        final UniAccountHelper authHelper = UniAccountHelper.getInstance();
        // Cleared before each request, together with setUseCacheFlag(false) in the provider.
        authHelper.clearCache();
        // Request to get access code from Unicom SDK.
        authHelper.cuGetToken(10000, new ResultListener() {

            @Override
            public void onResult(String loginData) {
                preLoginStatus = CuPreLoginStatus.parseStatus(loginData);
                // Only a valid status counts as success; with the check on, the listener call is
                // handed to checkPhone.
                if (preLoginStatus.isValid()) {
                    builder.success();
                    // Check whether the phone no is new.
                    if (checkPhone) {
                        checkPhone(currentNetwork, listener);
                        return;
                    }
                } else {
                    StatReporter2.report(new ErrorReportBuilder()
                            .action("pre_login")
                            .put("p3rdErr", preLoginStatus.toJson())
                            .service("unicom", "6.1.1", currentNetwork, appKey).build());
                }
                // The listener receives only the status text; callers read preLoginStatus directly
                // for the code and message.
                listener.onResult(preLoginStatus.toString());
            }
        });
    }

    private void checkPhone(final String currentNetwork, final ResultListener listener) {
        // ============= Request parameters. ============
        final Map<String, String> params = new HashMap<>();
        params.put("action", "check");
        // Signed like CuLoginProvider.signedParams, but with action=check, the access code as
        // token and an empty user name.
        final String accessToken = preLoginStatus.accessCode;
        params.put("accessToken", accessToken);
        final String clientId = LoginManager.getInstance().getAppKey();
        params.put("clientId", clientId);
        final String packageName = AppUtils.getDeviceId();
        params.put("packageName", packageName);
        params.put("service", serviceName);
        final String phoneNo = "";
        params.put("username", phoneNo);
        params.put("sign", ServerUrls.signParams(accessToken, clientId, packageName, serviceName, phoneNo));

        final StatBuilder statBuilder = new StatBuilder()
                .service("unicom", serviceName, appKey)
                .action("check_phone").start();
        // ========= Make requests and obtain the result.=======
        HttpRequestBuilder.post()
                .setUrl(ClientConfig.getUnicomPage())
                .addBodyParams(params)
                .executeAsyncTyped(CuCheckPhoneResponse.class, new ResultCallback5<CuCheckPhoneResponse>() {
                    @Override
                    public void onResult(Result<CuCheckPhoneResponse> result) {
                        // Success only updates newPhoneNo; a failure replaces the whole status
                        // with the request's code and message, leaving expireTime at 0 so isValid
                        // turns false.
                        if (result.isSuccess()) {
                            statBuilder.success();
                            final CuCheckPhoneResponse data = result.data();
                            preLoginStatus.newPhoneNo = data.isNewer;
                        } else {
                            StatReporter2.report(new ErrorReportBuilder()
                                    .action("check_phone")
                                    .result(result).service("unicom", "6.1.1", currentNetwork, appKey)
                                    .build());
                            preLoginStatus = new CuPreLoginStatus(result);
                        }
                        listener.onResult(preLoginStatus.toString());
                    }
                });
    }

    /**
     * False before any SDK reply.
     */
    private boolean isPreLoginValid() {
        return null != preLoginStatus && preLoginStatus.isValid();
    }

    String getAccessCode() {
        return null != preLoginStatus ? preLoginStatus.accessCode : "";
    }

    void ensurePreLogin(final ResultCallback5<CuPreLoginStatus> callback) {
        // A cached valid status reports plain OK without calling the SDK.
        if (isPreLoginValid()) {
            Logger.debugObject("====== 2.1.0 CU SDK use current preLogin state");
            callback.onResult(new Result<>(Result.OK));
        } else {
            preLogin(new ResultListener() {
                @Override
                public void onResult(String status) {
                    Logger.debugFormat("====== 2.1.1 CU SDK preLogin: %s", isPreLoginValid());
                    Logger.verbose("****** 2.1.1 CU SDK preLogin: %s", status);
                    // Builds the Result the provider checks from the status's code, validity and
                    // message.
                    callback.onResult(new Result<>(preLoginStatus.resultCode, preLoginStatus.isValid(),
                            preLoginStatus.resultMsg));
                }
            });
        }
    }

    void preLoginWithConfig(String appKey, String appId, boolean checkNewer, final LoginCallback callback) {
        this.appKey = appKey;
        this.serviceName = appId;
        this.checkPhone = checkNewer;

        preLogin(new ResultListener() {
            @Override
            public void onResult(String loginInfo) {
                Logger.debugFormat("====== 1.2 Pre-Login CU SDK: %s", isPreLoginValid());
                Logger.verbose("****** 1.2 Pre-Login CU SDK: %s", loginInfo);
                // Reports the parsed code: 0 when the SDK returned 100, otherwise its own code, or
                // 185 for an unparsable reply.
                callback.onComplete(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    PreLoginStatus getLoginResult() {
        // With no status yet, a fixed failure is returned: code 80104 with 3 for both numeric
        // fields and an empty number.
        return null != preLoginStatus ? preLoginStatus.toLoginResult() : new PreLoginStatus(80104,
                3, 3, "");
    }

    String getFakeMobile() {
        return null != preLoginStatus ? preLoginStatus.fakeMobile : "";
    }

    void resetStatus() {
        // A new status has code 80104 and zero expiry, so isPreLoginValid is false and the next
        // ensurePreLogin runs a new pre-login.
        preLoginStatus = new CuPreLoginStatus();
    }
}
