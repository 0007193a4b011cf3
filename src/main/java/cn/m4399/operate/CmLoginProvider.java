/*
 * Holds the state the login steps share: the client config and the access token. submitOrder, or
 * the first startPay, installs the config through init, which also hands the secret and the app id
 * to the token exchanger and the pre-login. startPay runs pre-login, then the SDK's loginAuth,
 * then exchanges the returned token. setToken repeats the exchange for a username, using the last
 * token.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import login.ClientConfig;
import cn.m4399.operate.account.onekey.cu.CuLoginProvider;
import login.TokenExchanger;
import result.Result;

/**
 * LoginProvider for China Mobile's one-key login, beside the Unicom one: CmUnionPreLogin does the
 * pre-login, the SDK's login gives a token, and the game's server exchanges it for the account at
 * the client config's passport-cmcc page. A token is used once, so a fresh pre-login follows it.
 */
public class CmLoginProvider implements PayPresenter {
    private final String serviceName;
    private final String serviceId;
    private final CmUnionPreLogin preLogin = new CmUnionPreLogin();
    private final TokenExchanger loginClient = new TokenExchanger("cmcc", "2.9.0", "cmcc");
    /**
     * Null until init runs. setToken dereferences it, so setToken needs init to have run first.
     */
    private ClientConfig config;
    /**
     * Set only by a loginAuth reply with resultCode 0. addParams signs with it, so before such a
     * reply the token is null.
     */
    private String accessToken;

    public CmLoginProvider(String serviceName, String serviceId) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
    }

    private Map<String, String> addParams(String username, Map<String, String> params) {
        return CuLoginProvider.signedParams(accessToken, serviceId, username, params);
    }

    @Override
    public PreLoginStatus getAccount() {
        return preLogin.getLoginResult();
    }

    @Override
    public void setAccount(final LoginCallback callback) {
        if (config == null) {
            callback.onComplete(80103, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }
        preLogin.preLogin(new ResultCallback5<PreLoginResult>() {
            @Override
            public void onResult(Result<PreLoginResult> result) {
                callback.onComplete(result.code(), result.message());
            }
        });
    }

    @Override
    public void setToken(String username) {
        loginClient.exchangeToken(config.getCmApi(), addParams(username, new HashMap<String, String>()),
                login.LoginManager.getInstance().getListenerOrDefault());
    }

    @Override
    public String getToken() {
        return serviceName;
    }

    @Override
    public void startPay(Activity host, final ClientConfig config, final PrivacyPolicyConfig pp,
                         final EventCallback2 listener, final ItemsCallback items) {
        // Only a first call installs the config. Once one is set, later calls leave loginClient's
        // ticket and preLogin as they were.
        if (this.config == null) {
            init(config);
        }
        preLogin.preLogin(new ResultCallback5<PreLoginResult>() {
            @Override
            public void onResult(Result<PreLoginResult> result) {
                if (!result.isSuccess()) {
                    login.LoginManager.finishLogin(listener, result.code(), result.message());
                    return;
                }
                LoginManager.getInstance().loginAuth(config.getCmAppId(), config.getCmSecret(), new JsonCallback2() {
                    @Override
                    public void onResponse(int code, JSONObject json) {
                        // Cleared on every reply, success or not, before the result code is read.
                        preLogin.resetToken();
                        // A reply with no resultCode reads as -1 and ends the login as a failure.
                        int resultCode = json.optInt("resultCode", -1);
                        if (resultCode != 0) {
                            login.LoginManager.finishLogin(listener, resultCode, json.optString("resultMsg"));
                            return;
                        }
                        accessToken = json.optString("token");
                        Map<String, String> params = new HashMap<>();
                        // Adds action=confirm_login only when config.isNewerChecked(serviceName)
                        // is true.
                        if (config.isNewerChecked(serviceName)) {
                            params.put("action", "confirm_login");
                        }
                        // Put in after the action, so an "action" key among the extra params
                        // overrides it.
                        params.putAll(pp.getExtraParams());
                        // Signed with an empty username, unlike setToken, which passes one.
                        loginClient.exchangeTokenOrRetry(config.getCmApi(), addParams("", params), listener, items);
                    }
                }, 112);
            }
        });
    }

    @Override
    public void submitOrder(ClientConfig config, LoginCallback callback) {
        // Unlike startPay, this re-runs init on every call, replacing any config set before.
        init(config);
        preLogin.initPreLogin(serviceId, config, callback);
    }

    private void init(ClientConfig config) {
        this.config = config;
        loginClient.setTicket(config.getCmSecret());
        preLogin.appId = serviceId;
        preLogin.config = config;
    }
}
