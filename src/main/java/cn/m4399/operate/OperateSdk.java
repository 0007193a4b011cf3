/*
 * Drives SDK startup. start guards against overlapping runs through initState. doInit then sets up
 * the app-wide state once, checks the network and initialises the device manager. Startup
 * continues through the upgrade check, an optional notice dialog, verification and login. The
 * branches report their outcome to the session listener through finishInit or updateUser. The
 * domain table and check URL placed in the app state feed the domain failover, and each host
 * switch is sent as an error report.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import app.pad.GameBoxHelper;
import result.Result;
import cn.m4399.operate.account.LoginInterceptor;
import cn.m4399.operate.main.upgrade.UpgradeController;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ErrorCode;
import cn.m4399.operate.support.network.HttpClientHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OperateSdk {
    /**
     * Guards initSdk alone, separately from initState, so a later start never repeats the app-wide
     * setup.
     */
    private static boolean initialized;
    /**
     * 0 is idle, 1 initializing and 2 finished. start sets 1, finishInit sets 2, and a failed
     * cloud init resets it to 0.
     */
    protected static int initState = 0;

    /**
     * Each row is one failover cycle, and the first host of a row is its primary.
     */
    private static final String[][] domainPairs = new String[][]{
            {"primary-a.example", "backup-a.example"},
            {"primary-b.example", "backup-b.example"},
            {"primary-c.example", "backup-c.example"},
            {"primary-d.example", "backup-d.example"}};

    /**
     * Holds one entry, so when matched to the rows by position, as DomainRecovery.init does, only
     * the first row gets a check and the others restore by time.
     */
    private static final String[] checkUrls = new String[]{
            "https://primary-a.example/resource/openapiv2/check.html"
    };

    static {
        // Runs once at class load, before any SDK call.
        AppContext.setModuleInfo(DeviceManager.MODULE_NAME, "release");
    }

    /**
     * Appends a tag for each config value, and 0 or unlisted values add nothing; server 1, branch
     * 2 and fcm 0 give the base string plus " Environment:Test-y".
     */
    private static ErrorCode createServerConfig() {
        int server = ConfigReader.getInt("server_environment_key", 0);
        int serverBranch = ConfigReader.getInt("server_branch_key", 0);
        int fcmEnv = ConfigReader.getInt("fcm_environment_key", 0);

        String serverConfig = "acmeandroid AcmeGameKit";
        if (server == 1) {
            serverConfig = serverConfig + " Environment:Test";
        } else if (server == 2) {
            serverConfig = serverConfig + " Environment:Lct";
        } else if (server == 3) {
            serverConfig = serverConfig + " Environment:Gray";
        }

        if (serverBranch == 1) {
            serverConfig = serverConfig + "-x";
        } else if (serverBranch == 2) {
            serverConfig = serverConfig + "-y";
        }

        if (fcmEnv == 1) {
            serverConfig = serverConfig + " Environment:fcm_test";
        } else if (fcmEnv == 2) {
            serverConfig = serverConfig + " Environment:fcm_beiyong";
        } else if (fcmEnv == 3) {
            serverConfig = serverConfig + " Environment:fcm_lct";
        }
        return new ErrorCode(serverConfig);
    }

    public static void initSdk(final Activity activity, final OperateConfig config) {
        if (initialized) {
            return;
        }
        Logger.debugObject(config);

        // Built on the application context; the slide animations and style come from resource ids
        // looked up by name.
        AppContext.AnimState animState = new AppContext.AnimState(activity.getApplicationContext());
        animState.setGameKey(config.getGameKey())
                .setModuleName(DeviceManager.MODULE_NAME)
                .setTitle(ResUtils.getString(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                .setVersion(DeviceManager.getVersion())
                .setChannel("release")
                .setFlavor("operate")
                .setServerConfig(createServerConfig())
                .setUserAgent(login.LoginManager.getInstance().getUserAgent())
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setSlideInRight(ResUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setSlideOutLeft(ResUtils.getAnimId("m4399_ope_support_slide_out_left"))
                .setSlideInLeft(ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setSlideOutRight(ResUtils.getAnimId("m4399_ope_support_slide_out_right"))
                .setAnimStyle(ResUtils.getStyleId("m4399.Anim.Slide"))
                .setCompatNotch(config.isCompatNotch())
                .setCancelable(true)
                .setDomainRecovery(domainPairs, checkUrls, new DomainRecovery.DomainChangeListener() {
                    // Each host switch is sent as an error report carrying the previous and
                    // current host.
                    @Override
                    public void onDomainChanged(String oldDomain, String newDomain) {
                        // 上报域名变更信息
                        new ErrorReport()
                                .setAction("net.domain_recovery")
                                .putField("prev", oldDomain)
                                .putField("current", newDomain)
                                .send();
                    }
                });
        AppContext.setAnimState(animState);
        // The HTTP queue and the domain failover start with the domain table handed over above.
        HttpClientHelper.init(activity, animState.domains, animState.checkUrls,
                activity.getCacheDir().getPath(), animState.domainListener);
        // Each getter reads the device manager's current user, so the values follow later logins.
        AppContext.setUserInfoProvider(new AppContext.UserInfoProvider() {
            @Override
            public String getState() {
                return DeviceManager.getInstance().getUser().state;
            }

            @Override
            public String getUid() {
                return DeviceManager.getInstance().getUser().uid;
            }

            @Override
            public String getName() {
                return DeviceManager.getInstance().getUser().name;
            }
        });
        // Set last, so if a step above throws, the next call runs the whole setup again.
        initialized = true;
    }

    /**
     * On API levels above O_MR1, sets the current ActivityThread's mHiddenApiWarningShown field to
     * true through reflection. Any Throwable is swallowed, so startup goes on either way.
     */
    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void disableHiddenApiWarning() {
        try {
            if (BuildInfo.sdkInt > Build.VERSION_CODES.O_MR1) {
                Class<?> parPkg = Class.forName("android.content.pm.PackageParser$Package");
                Constructor constructor = parPkg.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);

                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method method = activityThread.getDeclaredMethod("currentActivityThread");
                method.setAccessible(true);
                Object currentAT = method.invoke(null);
                Field hiddenWarningField = activityThread.getDeclaredField("mHiddenApiWarningShown");
                hiddenWarningField.setAccessible(true);

                hiddenWarningField.setBoolean(currentAT, true);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    public static void start(final Activity activity, final OperateConfig config) {
        // A start while one is running is refused, not queued.
        if (initState == 1) {
            Logger.debugObject(DeviceManager.MODULE_NAME + " is initializing, refuse this time!!!");
            return;
        } else if (initState == 2) {
            String iniKey = DeviceManager.getInstance().getInitState().appKey;
            Logger.verbose(DeviceManager.MODULE_NAME + " %s had initialized, while current is %s",
                    iniKey, config.getGameKey());

            //gamekey相同时，强制切换Activity
            if (iniKey.equals(config.getGameKey())) {
                DeviceManager.getInstance().attachActivity(activity);
                final UserModel user = DeviceManager.getInstance().getUser();
                updateUser(user.isValid(), user.toUser());
                return;
            }
        }
        // Set before doInit, so a nested start during setup is refused.
        initState = 1;
        doInit(activity, config);
    }

    /**
     * Passes the outcome to the session listener, as onSuccess(true, ...) on success and
     * onFailure(false, ...) otherwise.
     */
    public static void updateUser(boolean success, InitCallback callback) {
        SessionManager.LoginListener listener = SessionManager.getInstance().getListener();
        if (success) {
            listener.onSuccess(true, callback);
        } else {
            listener.onFailure(false, callback);
        }
    }

    /**
     * Only a missing or invalid user is acted on here: init finishes as failed and the intercept
     * dialog is shown. A valid user gets no further step from this method.
     */
    private static void verifyUser(final Activity activity) {
        DeviceManager.getInstance().requestLogin(activity, new ResultCallback5<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.getData() == null || !result.getData().isValid()) {
                    finishInit(false, new InitCallback());
                    // 提示用户
                    LoginInterceptor.showInterceptDialog(activity);
                }
            }
        });
    }

    private static void doInit(final Activity activity, final OperateConfig config) {
        // initSdk runs first so the app state and HTTP setup exist before any request.
        initSdk(activity, config);
        disableHiddenApiWarning();

        // With no network, init finishes as failed straight away, before any request is made.
        if (!isCheckPassed()) {
            finishInit(false, new InitCallback());
            return;
        }

        PayApi.loadApiUrl();
        final DeviceManager deviceManager = DeviceManager.getInstance();

        deviceManager.init(activity, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    // 启用 Checker
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        SdkLint checker = new SdkLint(
                                activity.getApplicationContext(), config.isDebugEnabled(),
                                deviceManager.getInitState().channel);

                        checker.runChecks(activity);
                    } else {
                        Logger.debugObject("ACME SDK WARNING: sdk checker disabled, check developer guide carefully...");
                    }

                    // Only non-cloud runs go on to the upgrade check; a cloud run finishes here
                    // and reports failure.
                    if (!config.isForCloud()) {
                        checkUpgrade(activity, DeviceManager.getInstance().getInitState());
                    } else {
                        finishInit(false, new InitCallback());
                    }

                } else {
                    // A failed cloud init resets initState to 0 so that start can run again, and
                    // reports failure without finishing. A failed normal init exits the app and
                    // finishes as failed.
                    if (config.isForCloud()) {
                        UiHelper.showToast(ResUtils.getStringId("m4399_ope_pay_cloud_error_init"));

                        initState = 0;
                        updateUser(false, new InitCallback());
                    } else {
                        UiHelper.showToast(ResUtils.getStringId("m4399_ope_init_config_error"));
                        AppUtils.exitApp(deviceManager.getActivity());

                        finishInit(false, new InitCallback());
                    }
                }
            }
        });
    }

    /**
     * The pre-check before any network work: the device must have a usable network.
     */
    private static boolean isCheckPassed() {
        return SystemChecks.isNetworkAvailable();
    }

    /**
     * The notice shows only when it is both enabled and required. Otherwise, or once the dialog is
     * dismissed by any means, startup moves on to checkAndLoad.
     */
    static void showNotice(final Activity activity, final AppConfig2 config) {
        if (!config.dialog.enabled || !config.dialog.required) {
            checkAndLoad(activity);
            return;
        }

        final NoticeDialog noticeDialog = new NoticeDialog(activity,
                config.dialog.title, config.dialog.content, config.dialog.extra);

        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkAndLoad(activity);
            }
        });
        noticeDialog.show();
    }

    /**
     * Only the first call after start changes state. Once initState is 2, later calls are ignored
     * and do not notify the listener again.
     */
    public static void finishInit(boolean success, InitCallback callback) {
        if (isInitialized()) {
            return;
        }
        initState = 2;
        updateUser(success, callback);
    }

    public static boolean isInitialized() {
        return initState == 2;
    }

    private static void checkAndLoad(final Activity activity) {
        // verifyUser runs whatever the verification result is. After it, the state reporter starts
        // and pay status is reset when the pay config is enabled.
        GameBoxHelper.launchVerify(activity, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                verifyUser(activity);

                DeviceManager deviceManager = DeviceManager.getInstance();
                (new AppStateReporter()).start();

                if (deviceManager.getInitState().payConfig.enabled) {
                    // 每次初始化游戏,重置数据
                    PayStatusManager.getInstance().reset();
                }
            }
        });
    }

    /**
     * With upgrades disabled the notice step follows directly; otherwise UpgradeCallback decides
     * whether it follows.
     */
    private static void checkUpgrade(final Activity activity, final AppConfig2 config) {
        if (!config.upgrade.enabled) {
            showNotice(activity, config);
        } else {
            UpgradeController.fetchUpdateInfo(new UpgradeCallback(activity, config));
        }
    }
}
