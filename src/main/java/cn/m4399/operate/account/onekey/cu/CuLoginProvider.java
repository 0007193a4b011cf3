/*
 * Drives one-key login through the carrier SDK in stages. submitOrder checks the configured secret
 * and public key, initialises UniAccountHelper and starts pre-login through CuPreLoginManager;
 * setAccount reports the pre-login state; startPay makes sure a valid pre-login exists and opens
 * CuLoginActivity. The activity's result comes back through a LoginResultCallback, and
 * ResultRunnable then exchanges the access code through the TokenExchanger with parameters from
 * signedParams. The package-visible fields (accessToken, loginSessionId, newUser, loginCallback,
 * config) are shared state written and read by those classes.
 */
package cn.m4399.operate.account.onekey.cu;

import result.Result;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayPresenter;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;

import com.unicom.online.account.shield.UniAccountHelper;

import login.Carrier;
import login.ClientConfig;
import login.LoginManager;
import login.ServerUrls;
import login.TokenExchanger;

import java.util.HashMap;
import java.util.Map;

/**
 * LoginProvider for CU 3rd one-key login.
 */
public class CuLoginProvider implements PayPresenter {
    /**
     * Returned by getToken and used as the key for the configured new-user check.
     */
    private final String serviceName;
    /**
     * Passed to signedParams and sent as the service parameter of the exchange.
     */
    private final String serviceId;

    /**
     * Its ticket is set to the configured secret by submitOrder.
     */
    final TokenExchanger loginClient;
    final CuPreLoginManager preLoginHelper;
    /**
     * Set by ResultRunnable from a successful activity result, then signed into the exchange
     * parameters.
     */
    String accessToken;
    /**
     * Filled from ClientConfig.getUnicomPage() after startPay's pre-login succeeds, and passed as
     * the first argument of each exchange.
     */
    String loginSessionId;
    /**
     * When true, setAccount turns a successful pre-login of a new number into code 6, and
     * ResultRunnable adds action=confirm_login.
     */
    boolean newUser;
    private boolean initialized;
    /**
     * Set for each attempt by startLoginActivity and cleared by ResultRunnable once the result is
     * handled.
     */
    ResultCallback5<String> loginCallback;
    /**
     * Never null after startLoginActivity, which substitutes a default config.
     */
    PrivacyPolicyConfig config;

    public CuLoginProvider(String serviceName, String serviceId) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        preLoginHelper = new CuPreLoginManager();
        loginClient = new TokenExchanger("unicom", "2.9.0", "unicom");
    }

    /**
     * Add the signed parameters for exchanging the access token.
     *
     * @param caller The user name.
     * @param params The params before adding.
     * @return The given params with the added ones.
     */
    final Map<String, String> addParams(String caller, Map<String, String> params) {
        // Signs with whatever accessToken currently holds; ResultRunnable stores it just before
        // calling this.
        return signedParams(accessToken, serviceId, caller, params);
    }

    /** The token exchange's parameters, signed, as every carrier's login sends them. */
    public static Map<String, String> signedParams(String accessToken, String serviceId, String caller,
                                                   Map<String, String> params) {
        // Mutates and returns the given map; the sign is computed from the same five values put
        // before it.
        params.put("accessToken", accessToken);
        final String clientId = LoginManager.getInstance().getAppKey();
        params.put("clientId", clientId);
        // The packageName parameter is filled from AppUtils.getDeviceId().
        final String packageName = AppUtils.getDeviceId();
        params.put("packageName", packageName);
        params.put("service", serviceId);
        params.put("username", caller);
        params.put("sign", ServerUrls.signParams(accessToken, clientId, packageName, serviceId, caller));

        return params;
    }

    private void startLoginActivity(Activity activity, PrivacyPolicyConfig config,
                                    ItemsCallback callback) {
        // A null config is replaced by a default, so both activities can read it without a null
        // check.
        this.config = null == config ? new PrivacyPolicyConfig() : config;
        final EventCallback2 sessionListener = LoginManager.getInstance().getListenerOrDefault();
        // CuLoginActivity fetches this through getLoginCallback; it moves the result to
        // ResultRunnable on the UI thread.
        loginCallback = new LoginResultCallback(this, activity, sessionListener, callback);
        Logger.debugObject("====== 3.2 Login-Cu start activity...");
        Carrier.logLoginInfo(ResUtils.getStringId("m4399_login_3rd_uc"));

        Intent loginIntent = new Intent(activity, CuLoginActivity.class);
        // Both extras are empty strings when no pre-login status exists yet.
        loginIntent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLoginHelper.getFakeMobile());
        loginIntent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLoginHelper.getAccessCode());
        activity.startActivity(loginIntent);
        activity.overridePendingTransition(this.config.getPrivacyTitleRes(),
                this.config.getPrivacyBodyRes());
    }

    private void initSdk(ClientConfig config) {
        UniAccountHelper instance = UniAccountHelper.getInstance();
        // Cache use is turned off here and preLogin also clears the cache before each request.
        instance.setUseCacheFlag(false);
        instance.init(AppContext.getContext(), config.getCuSecret(), false);

        // submitOrder calls initSdk on every valid call, while startPay calls it only while this
        // flag is false.
        initialized = true;

        Logger.debugFormat("====== 1.2 Init 3rd service: %s, %s ", getToken(), isInitialized());
    }

    @Override
    public PreLoginStatus getAccount() {
        return preLoginHelper.getLoginResult();
    }

    @Override
    public void setAccount(final LoginCallback callback) {
        // Before initSdk has run, this reports 80103 without touching the SDK.
        if (isInitialized()) {
            preLoginHelper.ensurePreLogin(new ResultCallback5<CuPreLoginStatus>() {
                @Override
                public void onResult(Result<CuPreLoginStatus> result) {
                    // Only a successful pre-login of a new number with the check on becomes code
                    // 6; every other case passes the pre-login code and message through.
                    if (result.isSuccess() && newUser && preLoginHelper.getLoginResult().isNewPhoneNo()) {
                        callback.onComplete(6, ResUtils.getString(ResUtils.getStringId("m4399_login_error_new_user_disabled")));
                    } else {
                        callback.onComplete(result.code(), result.message());
                    }
                }
            });
        } else {
            callback.onComplete(80103, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
        }
    }

    @Override
    public void setToken(String username) {
        // Exchanges with the stored access token under the given user name, reporting to the
        // default listener.
        loginClient.exchangeToken(loginSessionId, addParams(username, new HashMap<String, String>()),
                LoginManager.getInstance().getListenerOrDefault());
    }

    @Override
    public String getToken() {
        return serviceName;
    }

    @Override
    public void startPay(final Activity activity, ClientConfig config, final PrivacyPolicyConfig policyConfig,
                         final EventCallback2 listener, final ItemsCallback callback) {
        // Initialises on demand when submitOrder has not done so.
        if (!initialized) {
            initSdk(config);
            Logger.debugFormat("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }
        // Reuses a still-valid pre-login or runs a new one; on failure the login ends with the
        // pre-login code and the activity is not opened.
        preLoginHelper.ensurePreLogin(new ResultCallback5<CuPreLoginStatus>() {
            @Override
            public void onResult(Result<CuPreLoginStatus> result) {
                if (result.isSuccess()) {
                    loginSessionId = ClientConfig.getUnicomPage();
                    startLoginActivity(activity, policyConfig, callback);
                } else {
                    LoginManager.finishLogin(listener, result.code(), result.message());
                }
            }
        });
    }

    @Override
    public void submitOrder(ClientConfig config, final LoginCallback callback) {
        final String secret = config.getCuSecret();
        final boolean valid = !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(config.getCuPublicKey());
        // A missing secret or public key reports 180 and skips initialising and pre-login.
        if (!valid) {
            callback.onComplete(180, ResUtils.getString(ResUtils.getStringId("m4399_login_error_config_miss")));
            return;
        }
        initSdk(config);
        // Must precede preLoginWithConfig, which receives it as the phone-check flag.
        newUser = config.isNewerChecked(serviceName);
        preLoginHelper.preLoginWithConfig(secret, serviceId, newUser, callback);
        // The secret also becomes the exchanger's ticket.
        loginClient.setTicket(secret);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null before startLoginActivity and after ResultRunnable clears it; the activity then shows a
     * toast instead of reporting.
     */
    ResultCallback5<String> getLoginCallback() {
        return loginCallback;
    }

    /**
     * Read by both activities; null until startLoginActivity runs.
     */
    PrivacyPolicyConfig getConfig() {
        return config;
    }
}
