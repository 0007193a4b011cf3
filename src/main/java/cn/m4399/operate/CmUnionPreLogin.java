/*
 * Runs and caches the operator pre-login through LoginManager, using the Cm app id and secret from
 * login.ClientConfig. initPreLogin stores appId and config and must run first, because
 * requestPreLogin reads both on every call. Each response is parsed into preLoginResult and
 * recorded, as a stat on success or otherwise as an error report carrying the raw JSON, before the
 * caller's callback runs. preLogin reuses a successful cached result, and resetToken replaces the
 * cache and requests again.
 */
package cn.m4399.operate;

import result.Result;
import org.json.JSONObject;

class CmUnionPreLogin {
    PreLoginResult preLoginResult;
    String appId;
    login.ClientConfig config;

    private void requestPreLogin(final JsonCallback2 callback) {
        final StatBuilder statBuilder = new StatBuilder().service("cmcc", appId, config.getCmAppId()).action("pre_login").start();
        final String simNumber = login.Carrier.getSimOperator();
        LoginManager.getInstance().preLogin(config.getCmAppId(), config.getCmSecret(), new JsonCallback2() {
            @Override
            public void onResponse(int code, JSONObject json) {
                // Overwritten on every response, failures included, so the cached state always
                // reflects the latest request.
                preLoginResult = PreLoginResult.parse(json);

                if (preLoginResult.isSuccess()) {
                    statBuilder.success();
                } else {
                    StatReporter2.report(new ErrorReportBuilder().action("pre_login").put("p3rdErr", json).service("cmcc", "5.9.6",
                            simNumber, config.getCmAppId()).build());
                }

                callback.onResponse(code, json);
            }
        }, 111);
    }

    private boolean hasValidPreLogin() {
        return null != preLoginResult && preLoginResult.isSuccess();
    }

    PreLoginStatus getLoginResult() {
        // Before any response a fixed status is returned; after one, the status holds the parsed
        // code and the detected carrier's ordinal.
        return (null != preLoginResult) ?
                new PreLoginStatus(preLoginResult.code, login.Carrier.detect().ordinal(), 0, "")
                : new PreLoginStatus(80104L, 3, 3, "");
    }

    void preLogin(final ResultCallback5<PreLoginResult> callback) {
        if (hasValidPreLogin()) {
            Logger.debugObject("====== 2.1.0 CmUnion use current preLogin state");
            // The cached path returns a bare success Result that does not carry the PreLoginResult
            // as data.
            callback.onResult(new Result<PreLoginResult>(Result.SUCCESS));
            return;
        }

        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResponse(final int code, final JSONObject json) {
                Logger.debugFormat("====== 2.1.1 CmUnion preLogin now: %s", hasValidPreLogin());
                Logger.verbose("****** 2.1.1 CmUnion preLogin now: %s", json);

                // Code and message come from the fresh parse, and the success flag is whether that
                // parse succeeded.
                callback.onResult(new Result<PreLoginResult>(preLoginResult.code, hasValidPreLogin(), preLoginResult.message));
            }
        });
    }

    void initPreLogin(String appId, login.ClientConfig config, final LoginCallback callback) {
        this.appId = appId;
        this.config = config;

        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResponse(final int code, final JSONObject json) {
                Logger.debugFormat("====== 1.2 Pre-Login CmUnion SDK: %s", hasValidPreLogin());
                Logger.verbose("****** 1.2 Pre-Login CmUnion SDK: %s", json);

                callback.onComplete(preLoginResult.code, preLoginResult.message);
            }
        });
    }

    void resetToken() {
        // 主动提前获取新的 token
        preLoginResult = new PreLoginResult();
        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResponse(int code, JSONObject json) {
                Logger.debugFormat("====== 5.0 CmUnion reset token: %s", hasValidPreLogin());
                Logger.verbose("****** 5.0 CmUnion reset token: %s", json);
            }
        });
    }
}
