/*
 * Keeps one process-wide instance that owns the device provider, user provider, anti-addiction
 * controller and UI helpers, and forwards most calls straight to them. init records the activity
 * weakly, prepares the device provider and helpers, then runs the server config flow. Only a
 * successful result outside cloud mode goes on to start anti-addiction, apply the game center
 * config and cache timeout, and create the foreground timer. Until then foregroundTimer stays
 * null, so isForeground reports true and getForegroundTimer returns null. attachActivity replaces
 * the held activity whenever a different Activity is passed in.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.addiction.anti.AntiAddictionController;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import floatball.AssistController;
import app.comment.CommentController;
import cn.m4399.operate.ParamMap;
import result.Result;

import java.lang.ref.WeakReference;
import java.util.Observer;

/**
 * The manager of device.
 */
public class DeviceManager {
    /**
     * Removes the leading package prefix and keeps only the last segment, "operate".
     */
    public static final String MODULE_NAME = "cn.m4399.operate".replace("cn.m4399.", "");
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static final DeviceManager INSTANCE = new DeviceManager();

    private ForegroundTimer foregroundTimer;
    /**
     * Held weakly so the manager does not keep a finished activity alive, which means getActivity
     * can return null even after init.
     */
    private WeakReference<Activity> activityRef;
    private ResultCallback5<Void> initCallback;
    public ResultCallback5<Void> userCallback;
    private final InitFlow initFlow = new InitFlow();
    final DeviceProvider deviceProvider = new DeviceProvider();
    private final UserProvider userManager = new UserProvider();
    /**
     * Receives the same user provider instance, so it sees the same logged-in user as this
     * manager.
     */
    private final AssistController networkSwitch = new AssistController(userManager);
    private final AntiAddictionController antiTool = new AntiAddictionController();
    /**
     * Null until init runs, so getCouponDelayManager returns null before that; each init call
     * replaces it with a fresh one.
     */
    private CouponDelayManager couponDelayManager = null;
    private AuthCallback cloudInfo;
    private final ImmersiveHelper immersiveHelper = new ImmersiveHelper();
    public FlagHolder flagHolder = new FlagHolder();
    public CommentController commentController = new CommentController();
    public CloudGameCouponViewProvider couponViewProvider = new CloudGameCouponViewProvider();

    private DeviceManager() {
    }

    public static String getVersion() {
        return "3.14.4".replace("-SNAPSHOT", "") +
                ".574";
    }

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public ResultCallback5<Void> getInitCallback() {
        return initCallback;
    }

    public AuthCallback getCloudInfo() {
        return cloudInfo;
    }

    public boolean isForeground() {
        // True when no timer exists, which covers the time before init succeeds and the whole
        // session in cloud mode; otherwise the timer decides.
        return foregroundTimer == null || foregroundTimer.isForeground();
    }

    public boolean hasActivity() {
        // Checks the application context, not activityRef, so it can be true while getActivity
        // returns null.
        return AppContext.getContext() != null;
    }

    public boolean isLoggedIn() {
        return userManager.user != null && userManager.user.isValid();
    }

    public void resetDeviceCache() {
        deviceProvider.smAntiFraudProvider.initSmSdk();
    }

    public void clearUser() {
        userManager.clearUser();
    }

    public ForegroundTimer getForegroundTimer() {
        return foregroundTimer;
    }

    public String getStoredUdid() {
        return deviceProvider.getStoredUdid();
    }

    /**
     * If the logged in user not exists, returning an empty object.
     *
     * @return the logged user.
     */
    public UserModel getUser() {
        // Callers never get null: with no user, each call builds a new empty UserModel, so changes
        // made to it are not kept.
        return userManager.user == null ? new UserModel() : userManager.user;
    }

    public String getCanal() {
        return deviceProvider.getCanal();
    }

    public ParamMap<String, String> buildRequestParams(String uid) {
        return deviceProvider.buildRequestParams(uid);
    }

    /**
     * deviceProvider.init must run before initFlow.init, because the init task created there reads
     * the device provider's basic info (game version, channel) while it is constructed. Calling
     * init again starts a new config fetch from scratch.
     */
    public void init(Activity activity, final ResultCallback5<Void> callback) {
        this.activityRef = new WeakReference<>(activity);
        this.deviceProvider.init();
        couponDelayManager = new CouponDelayManager();
        immersiveHelper.refreshBarHeight();

        // Runs on the main thread, since the init task posts its results through a main-looper
        // Handler; a failure only arrives here once the user leaves the error dialog.
        initFlow.init(activity, new ResultCallback5<AppConfig2>() {
            @Override
            public void onResult(Result<AppConfig2> result) {
                if (!result.isSuccess()) {
                    // The failure is passed on wrapped in a new Result, and none of the later
                    // setup runs.
                    callback.onResult(new Result<>(result));
                    return;
                }
                // In cloud mode success is reported without starting anti-addiction, the redirect,
                // or the foreground timer, so foregroundTimer stays null.
                if (isDebugMode()) {
                    callback.onResult(Result.SUCCESS);
                    return;
                }

                antiTool.init();
                new GameCenterUpdater().initFromJson(result.data().gameBoxConfig.json);
                new GameCenterUpdater().resolveRedirect();
                AppConfig2.ConfigPayload configPayload = result.data().payload;
                AppUtils.setCacheTimeout(configPayload.cacheTimeout);
                // The interval comes from the server payload; because the timer is created last,
                // isForeground keeps reporting true until the config has been applied.
                foregroundTimer = new ForegroundTimer(configPayload.timerInterval);
                callback.onResult(Result.SUCCESS);
            }
        });
    }

    public void attachActivity(Context current) {
        if (!(current instanceof Activity)) return;
        // Non-Activity contexts are ignored, and the reference is only rebuilt when none is held
        // or a different activity arrives.
        if (activityRef == null || current != activityRef.get()) {
            activityRef = new WeakReference<>((Activity) current);
        }
    }

    public void saveUser(UserModel user) {
        userManager.updateUser(user);
    }

    public void refreshUserInfo(String accessToken, String openid, String thirdAuthType, ResultCallback5<OauthModel> callback) {
        userManager.refreshUserInfo(accessToken, openid, thirdAuthType, callback);
    }

    public void addUserObserver(Observer observer) {
        userManager.addObserver(observer);
    }

    public AppConfig2 getInitState() {
        // Null until the first config fetch succeeds; DeviceProvider reads it for the TEAM field.
        return initFlow.config;
    }

    public void requestLogin(Activity activity, ResultCallback5<UserModel> callback) {
        userManager.showAccount(activity, callback);
    }

    public void updateUser(UserModel user) {
        // Goes through cacheUser, a different path from saveUser, which calls updateUser on the
        // same provider.
        userManager.cacheUser(user);
    }

    public void fetchUser(ResultCallback5<UserModel> callback) {
        userManager.fetchUserInfo(callback);
    }

    public void removeUserObserver(Observer observer) {
        userManager.deleteObserver(observer);
    }

    public ParamMap<String, String> getDeviceParams() {
        return deviceProvider.getPayloadParams();
    }

    public void setUdid(String udid) {
        deviceProvider.saveUdid(udid);
    }

    public String getEncryptedUdid() {
        return deviceProvider.getEncryptedUdid();
    }

    public String getDeviceInfo() {
        return deviceProvider.getRequestPayload();
    }

    public String getUdid() {
        return deviceProvider.getUdid();
    }

    public String getDeviceModel() {
        return deviceProvider.getDeviceModel();
    }

    @Override
    public String toString() {
        // Builds the full device payload afresh on every call.
        return String.format("Device: \n%s\n%s", getDeviceInfo(), getUser().toString());
    }

    /**
     * Reports the session config's cloud flag rather than any debug setting; init uses it to skip
     * the steps that follow a successful fetch.
     */
    public boolean isDebugMode() {
        return SessionManager.getInstance().getProvider().isForCloud();
    }

    public Activity getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    public AntiAddictionController getAntiTool() {
        return antiTool;
    }

    public AssistController getNetworkSwitch() {
        return networkSwitch;
    }

    public CouponDelayManager getCouponDelayManager() {
        return couponDelayManager;
    }

    public static class FlagHolder {
        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
