/*
 * Three pieces of state tie the methods together. config is set by init, through submitOrder or on
 * the first startPay. preLogin caches the carrier SDK's last pre-login answer, and the auth page's
 * result clears it. accessToken comes from the auth page and is what addParams signs with.
 * setAccount and getAccount read this state, while startPay runs pre-login, then the page, then
 * the token exchange.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.com.chinatelecom.account.sdk.AccountAuth;
import login.Carrier;
import login.ClientConfig;
import cn.m4399.operate.account.onekey.cu.CuLoginProvider;
import login.TokenExchanger;

/**
 * LoginProvider for China Telecom's one-key login ("tianyi"), beside the Unicom one: the SDK's
 * pre-login gives the masked number, its login page (built by AuthConfigFactory from the privacy
 * config) gives an access code, and the game's server exchanges it for the account at the client
 * config's passport-tianyi page. A code is used once, so the next login pre-logs in again.
 */
public class CtLoginProvider implements PayPresenter {
    private final String serviceName;
    private final String serviceId;
    private final TokenExchanger loginClient = new TokenExchanger("tianyi", "2.9.0", "tianyi");
    private ClientConfig config;
    /**
     * Holds the raw pre-login answer, failed ones included, or null before any pre-login and after
     * each auth page result.
     */
    private JSONObject preLogin;
    /**
     * Holds null until an auth page succeeds, and then keeps the last access code.
     */
    private String accessToken;

    public CtLoginProvider(String serviceName, String serviceId) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
    }

    private Map<String, String> addParams(String username, Map<String, String> params) {
        return CuLoginProvider.signedParams(accessToken, serviceId, username, params);
    }

    /**
     * exp is compared with currentTimeMillis, so it is read as epoch milliseconds. An answer
     * without exp reads as 0 and is never valid, so that answer is fetched again on the next call.
     */
    private boolean isPreLoginValid() {
        return preLogin != null && preLogin.optInt("resultCode", -1) == 0
                && System.currentTimeMillis() < preLogin.optLong("exp");
    }

    /**
     * Text that can't be parsed gives an empty object, so optInt("resultCode", -1) reads -1 and
     * callers see a failure code instead of an exception.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Reuses a still-valid pre-login; the callback gets its code and message.
     */
    private void ensurePreLogin(final LoginCallback callback) {
        // A cached pre-login reports code 0 at once without calling the carrier SDK.
        if (isPreLoginValid()) {
            callback.onComplete(0, preLogin.optString("resultMsg"));
            return;
        }
        AccountAuth.getInstance().preLogin(new AccountAuth.Listener() {
            @Override
            public void onResult(String json) {
                // The answer is stored even on failure. isPreLoginValid then rejects it, so the
                // next call asks again.
                preLogin = parse(json);
                callback.onComplete(preLogin.optInt("resultCode", -1), preLogin.optString("resultMsg"));
            }
        });
    }

    @Override
    public PreLoginStatus getAccount() {
        // Before any pre-login, the status uses fixed values and an empty number. After one, it
        // carries the answer's code, the detected carrier's ordinal and the masked number.
        return preLogin == null ? new PreLoginStatus(80104, 3, 3, "")
                : new PreLoginStatus(preLogin.optInt("resultCode", -1), Carrier.detect().ordinal(), 2,
                preLogin.optString("fakeMobile"));
    }

    @Override
    public void setAccount(LoginCallback callback) {
        // config stays null until init has run, so a login before submitOrder or startPay is
        // refused with 80103.
        if (config == null) {
            callback.onComplete(80103, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
        } else {
            ensurePreLogin(callback);
        }
    }

    @Override
    public void setToken(String username) {
        // Needs config from init and the access code from an earlier auth page. The username goes
        // into the signed parameters.
        loginClient.exchangeToken(config.getCtApi(), addParams(username, new HashMap<String, String>()),
                login.LoginManager.getInstance().getListenerOrDefault());
    }

    @Override
    public String getToken() {
        return serviceName;
    }

    @Override
    public void startPay(final Activity host, final ClientConfig config, final PrivacyPolicyConfig pp,
                         final EventCallback2 listener, final ItemsCallback items) {
        // Only the first config initialises the carrier SDK here. The callbacks below read the
        // config passed to this call.
        if (this.config == null) {
            init(config);
        }
        ensurePreLogin(new LoginCallback() {
            @Override
            public void onComplete(long code, String message) {
                if (code != 0) {
                    login.LoginManager.finishLogin(listener, code, message);
                    return;
                }
                AuthConfigFactory factory = new AuthConfigFactory(host.getLayoutInflater());
                AccountAuth.getInstance().openAuthPage(host, factory.buildPageConfig(pp),
                        factory.buildViewConfig(pp), new AccountAuth.Listener() {
                            @Override
                            public void onResult(String json) {
                                JSONObject answer = parse(json);
                                // Cleared before the result is checked, so even a failed or
                                // cancelled page forces a new pre-login.
                                preLogin = null;
                                int resultCode = answer.optInt("resultCode", -1);
                                if (resultCode != 0) {
                                    login.LoginManager.finishLogin(listener, resultCode, answer.optString("resultMsg"));
                                    return;
                                }
                                accessToken = answer.optString("accessCode");
                                Map<String, String> params = new HashMap<>();
                                // The extra parameters are added after "action", so a privacy
                                // config carrying its own "action" key overrides this one.
                                if (config.isNewerChecked(serviceName)) {
                                    params.put("action", "confirm_login");
                                }
                                params.putAll(pp.getExtraParams());
                                loginClient.exchangeTokenOrRetry(config.getCtApi(), addParams("", params),
                                        listener, items);
                            }
                        });
            }
        });
    }

    @Override
    public void submitOrder(ClientConfig config, LoginCallback callback) {
        // Unlike startPay, this re-initialises the carrier SDK on every call.
        init(config);
        ensurePreLogin(callback);
    }

    private void init(ClientConfig config) {
        this.config = config;
        AccountAuth.getInstance().init(AppContext.getContext(), config.getCtAppId(), config.getCtSecret());
        loginClient.setTicket(config.getCtSecret());
    }
}
