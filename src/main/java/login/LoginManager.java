/*
 * Process-wide entry point for one-key login. init stores the app key and secret and loads the
 * server config. fetchLoginResult searches the configured providers for one that can pre-login
 * with the current SIM, and login opens the chosen provider's login page. All three get the config
 * from ConfigLoader and resolve providers through LoginManager2, with callback classes in this
 * package chaining the steps. init must run first, because the app key, the secret and
 * isInitialized all read appConfig.
 */
package login;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.FileChecker;
import cn.m4399.operate.GameBoxInfoCopy;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.KeyValueBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayPresenter;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.RequestOptions;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionState;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.support.network.ErrorCode;
import result.Result;

import java.util.Locale;

/**
 * Login manager, also a login interface for pub user.
 *
 */
public class LoginManager {
    /**
     * The holder class creates the singleton on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LoginManager INSTANCE = new LoginManager();
    }

    private KeyValueBuilder appConfig;
    /**
     * Package-private so ProviderLoginCallback can install the caller's listener when a login page
     * opens. finishLogin and clearListener set it back to null.
     */
    EventCallback2 listener;
    private final String sessionId;
    private final ConfigLoader configLoader;
    final LoginManager2 providers;
    private final SessionState sessionState;

    private LoginManager() {
        // The session id is the uppercased digest of the creation time. It stays fixed for the
        // process, since the singleton is created once.
        sessionId = FileChecker.digest(String.valueOf(System.currentTimeMillis())).toUpperCase();
        configLoader = new ConfigLoader();
        providers = new LoginManager2();
        sessionState = new SessionState();
    }

    /**
     * Codes 80200 and 80201 keep the cached config; any other code reports and then starts
     * ConfigLoader.reset. The manager's listener is cleared whichever listener was passed. With a
     * null listener nothing is reported, cleared or reset.
     */
    public static void finishLogin(EventCallback2 listener, long statusCode, String msg) {
        if (listener != null) {
            listener.onEvent(statusCode, msg, null);
            LoginManager manager = LoginManager.getInstance();
            manager.clearListener();
            if (statusCode != 80200L && statusCode != 80201L) {
                manager.configLoader.reset();
            }
        } else {
            Logger.verbose("OnLoginFinishedListener invalid, maybe disposed, error code: %s",
                    statusCode);
        }
    }

    /**
     * Start the login flow.
     */
    final void startProviderLogin(ClientConfig config, LoginCallback callback) {
        // Each attempt gets a new ProviderCallback that shares the same config, so the index it
        // advanced carries over between attempts.
        providers.initLogin(config, new ProviderCallback(this, callback, config));
    }

    /**
     * Checks run in this order and the first failure wins. A null listener is only logged, since
     * there is nobody to tell. Other failures report codes 4, 1, 80103 or 5 through finishLogin.
     * privacyConfig must be non-null because its page spec is read without a check, and
     * checkPrivacy returns 0 when it passes or else a string resource id.
     */
    private boolean checkArgs(Activity activity, EventCallback2 listener,
                              ItemsCallback itemsCallback, PrivacyPolicyConfig privacyConfig) {
        int tipRes;
        if (listener == null) {
            Logger.errorFormat("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        } else if (itemsCallback == null) {
            tipRes = ResUtils.getStringId("m4399_login_error_invalid_negotiation");
            finishLogin(listener, 4L, ResUtils.getString(tipRes));
            return false;
        } else if (!SystemChecks.isAlive(activity)) {
            finishLogin(listener, 1L, "'activity invalid: null or is finishing");
            return false;
        } else if (!isInitialized()) {
            finishLogin(listener, 80103L,
                    activity.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return false;
        }
        if ((tipRes = privacyConfig.getPageSpec().checkPrivacy()) != 0) {
            finishLogin(listener, 5L, activity.getString(tipRes));
            return false;
        }

        Logger.verboseObject("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    private ErrorCode buildUserAgent() {
        // E.g. "OneKeyLoginSDK/2.9.0(<deviceInfo>;1080x2340;100)" for a 1080 by 2340 screen. The
        // string is returned wrapped in an ErrorCode with code 0.
        String versionName = "2.9.0".replace("-SNAPSHOT", "");
        String ua = String.format(Locale.getDefault(), "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                versionName, BuildInfo.deviceInfo, ResUtils.getScreenWidth(), ResUtils.getScreenHeight(), 100);
        return new ErrorCode(0, ua);
    }

    public static LoginManager getInstance() {
        return LoginManager.InstanceHolder.INSTANCE;
    }

    public static String getChannelName() {
        return "";
    }

    public ErrorCode getUserAgent() {
        return buildUserAgent();
    }

    /**
     * Set the account that users selected.
     *
     * @param item The account
     */
    public void onAccountNegotiated(AccountItem item) {
        // Hands the chosen account's data to the current provider. With no provider, the login
        // ends with code 100002.
        Logger.debugFormat("======= Account Negotiation: %s", item);
        if (providers.getImpl() == null) {
            finishLogin(listener, 100002L, ResUtils.getString(ResUtils.getStringId("m4399_login_error_object_dead")));
        } else {
            providers.getImpl().setToken(item.getData());
        }
    }

    /**
     * Resolves an available login provider for the current SIM card.
     *
     * @param callback Login result, code 0 on success.
     */
    public void fetchLoginResult(LoginCallback callback) {
        // A null callback cannot be answered, so it is only logged.
        if (callback == null) {
            Logger.errorFormat("OnResultListener invalid, error code: %s", 2);
            return;
        } else if (!isInitialized()) {
            callback.onComplete(80103L, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }

        configLoader.getCurrentConfig(new ResultCallback5<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    ClientConfig config = result.getData();
                    // Resetting first makes the search start at the first provider, even when a
                    // cached config was left at a later index.
                    config.resetIndex();
                    startProviderLogin(config, callback);
                } else {
                    callback.onComplete(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Initialize the sdk and load the client config.
     *
     * @param callback Init result, code 0 on success.
     */
    public void init(RequestOptions userProvider, KeyValueBuilder appConfig, final LoginCallback callback) {
        // Stored before anything else because buildConfigUrl, getAppKey and isInitialized all read
        // it. callback is used without a null check.
        this.appConfig = appConfig;
        Logger.printError("====== 1.0 Init SDK: %s, %s, %s", getChannelName(), userProvider.isEnabled(), appConfig.getKey());
        configLoader.getConfig(new ResultCallback5<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.printError("====== 1.1 Init SDK: %s", result);
                if (result.isSuccess()) {
                    final ClientConfig config = result.getData();
                    providers.initLogin(config, new LoginManager2.ProviderListener() {
                        @Override
                        public void onResolved(long stat, String msg, PayPresenter provider) {
                            // When the config lists more providers after the current one, init
                            // reports success even if this one failed.
                            if (config.hasNextIndex()) {
                                // Full config has more alternative providers
                                callback.onComplete(0, "success");
                            } else {
                                callback.onComplete(stat, msg);
                            }
                        }
                    });
                } else {
                    callback.onComplete(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Unlike fetchLoginResult, this does not reset the provider index, so it uses whatever index
     * the config was left at.
     */
    public void login(Activity activity, EventCallback2 listener, ItemsCallback itemsCallback, PrivacyPolicyConfig privacyConfig) {
        if (checkArgs(activity, listener, itemsCallback, privacyConfig)) {
            configLoader.getCurrentConfig(new ConfigLoginCallback(this, listener, activity, privacyConfig, itemsCallback));
        }
    }

    public String getAppKey() {
        // Throws NullPointerException before init, because appConfig is still null.
        return appConfig.getKey();
    }

    public String getAppSecret() {
        return appConfig.getValue();
    }

    public synchronized void clearListener() {
        listener = null;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * Without a provider, returns a placeholder status with code 80103.
     */
    public PreLoginStatus getErrorResult() {
        return providers.getImpl() != null ? providers.getImpl().getAccount() :
                new PreLoginStatus(80103L,
                        "", 3, "");
    }

    public boolean isInitialized() {
        // True once init has stored a config and the app context exists.
        return appConfig != null && AppContext.get() != null;
    }

    public PayPresenter getCurrentProvider() {
        return providers.getImpl();
    }

    public EventCallback2 getListenerOrDefault() {
        // Reads the field once, so the null check and the returned value match even if
        // clearListener runs in between.
        EventCallback2 listener = this.listener;
        return listener == null ? new EventCallback2() {
            @Override
            public void onEvent(long stat, String msg, GameBoxInfoCopy info) {
                Logger.fatal("Why OnLoginFinishedListener is null?");
            }
        } : listener;
    }

    public String getSessionId() {
        return sessionId;
    }
}
