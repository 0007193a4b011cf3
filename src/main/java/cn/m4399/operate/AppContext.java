/*
 * Keeps the SDK's process-wide state in static fields: the application context, the AnimState
 * configuration, the user-info provider, module info and one shared thread pool. Order matters.
 * setModuleInfo comes first, because each AnimState copies the module name and build type when it
 * is built. Building the first AnimState fills the static context, and setAnimState or setup then
 * stores the config. The many getters are aliases over the same two fields, and dialogTheme,
 * inflate and findView need both to be set.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.ErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's process-wide state: the application context and the configuration that
 * OperateSdk.initSdk builds (game key, module and version, user agent, animations, domain table).
 */
public final class AppContext {
    /**
     * Holds getApplicationContext() of the first AnimState's context rather than an activity, so
     * the static field keeps no activity alive. It is null until that AnimState is built.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * Null until setAnimState or setup runs. Every AnimState getter below returns this one
     * instance, and a later set replaces it for all callers.
     */
    private static AnimState animState;
    private static UserInfoProvider userInfoProvider;
    /**
     * Read only by the AnimState constructor, so calling setModuleInfo after an AnimState exists
     * leaves that AnimState's moduleName and channel unchanged.
     */
    private static String moduleName;
    private static String buildType;
    /**
     * A cached pool makes threads as tasks need them and reuses idle ones, so its thread count has
     * no fixed bound. It is created at class load.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private AppContext() {
    }

    /**
     * getContext, get, context and getCurrentContext all return the same application context, or
     * null before any AnimState is built.
     */
    public static Context getContext() {
        return context;
    }

    public static Context get() {
        return context;
    }

    public static Context context() {
        return context;
    }

    public static Context getCurrentContext() {
        return context;
    }

    /**
     * Must run before new AnimState(...) for its values to be copied in. The type becomes the
     * default channel, which setChannel or buildType can still override.
     */
    public static void setModuleInfo(String module, String type) {
        moduleName = module;
        buildType = type;
    }

    public static void setAnimState(AnimState state) {
        animState = state;
    }

    public static void setup(AnimState state) {
        setAnimState(state);
    }

    public static AnimState getAnimState() {
        return animState;
    }

    public static AnimState animState() {
        return animState;
    }

    public static AnimState getConfig() {
        return animState;
    }

    public static AnimState config() {
        return animState;
    }

    public static AnimState getSdkConfig() {
        return animState;
    }

    public static AnimState getInstance() {
        return animState;
    }

    public static AnimState getWebInfo() {
        return animState;
    }

    public static AnimState getUaInfo() {
        return animState;
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    /** The image loader that network image views load through. */
    public static cn.m4399.operate.support.network.ImageLoader imageLoader() {
        return cn.m4399.operate.support.network.ImageLoader.getInstance();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Needs setAnimState or setup to have run, since with no config this throws a
     * NullPointerException. With themeRes never set, it returns 0.
     */
    public static int dialogTheme() {
        return animState.themeRes;
    }

    public static View inflate(int layout) {
        // With a null parent, the root's layout_ attributes are not applied, and the views take
        // the application context's theme rather than an activity's.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    public static View inflateLayout(int layout) {
        return inflate(layout);
    }

    /** The SDK's view of this id: the root of the layout of the same name, made anew. */
    public static View findView(int id) {
        // The id's resource entry name picks the layout: an id whose entry name is "title_bar"
        // inflates the layout "title_bar". An id the resources do not know throws
        // Resources.NotFoundException.
        return inflate(ResUtils.layout(context.getResources().getResourceEntryName(id)));
    }

    /** The user that the SDK's web pages and reports are sent for. */
    public interface UserInfoProvider {
        String getState();

        String getUid();

        String getName();
    }

    /** The activity transition that the SDK's pages open and close with. */
    public static class CompatPicker {
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
    }

    /**
     * The SDK's configuration, built once at init. The first one built also makes its context the
     * SDK's application context, so resources can be read while it is being built.
     */
    public static class AnimState extends CompatPicker {
        /**
         * The context passed to the constructor, which may be an activity; getDownloadDir and
         * getDataDir read from it.
         */
        final Context context;
        public String appKey;
        public String moduleName;
        public String title;
        public String version;
        public String channel;
        public String flavor;
        public String providerSuffix;
        public String authorityName;
        public String downloadFolder = "download";
        public String upgradeDirName = "upgrade";
        public String userAgent;
        /**
         * Only ever appended to here, never cleared, so adding the same part twice keeps both
         * copies.
         */
        public final List<ErrorCode> userAgentParts = new ArrayList<>();
        public int themeRes;
        public int windowAnimations;
        public boolean compatNotch;
        public boolean cancelable;
        public boolean landscape;
        /**
         * Stored as given, without copying the arrays, so a caller that later changes them changes
         * this config too.
         */
        public String[][] domains;
        public String[] checkUrls;
        public DomainRecovery.DomainChangeListener domainListener;

        public AnimState(Context context) {
            this.context = context;
            // Only the first AnimState sets the static context. Later ones keep their own context
            // in the field above and leave AppContext.context as it was.
            if (AppContext.context == null) {
                AppContext.context = context.getApplicationContext();
            }
            moduleName = AppContext.moduleName;
            channel = AppContext.buildType;
        }

        /**
         * Each setter returns this so calls can chain, and the shorter name beside each one only
         * forwards to it.
         */
        public AnimState setGameKey(String gameKey) {
            appKey = gameKey;
            return this;
        }

        public AnimState gameKey(String gameKey) {
            return setGameKey(gameKey);
        }

        public AnimState setModuleName(String name) {
            moduleName = name;
            return this;
        }

        public AnimState moduleName(String name) {
            return setModuleName(name);
        }

        public AnimState setTitle(String sdkName) {
            title = sdkName;
            return this;
        }

        public AnimState sdkName(String sdkName) {
            return setTitle(sdkName);
        }

        public AnimState setVersion(String version) {
            this.version = version;
            return this;
        }

        public AnimState version(String version) {
            return setVersion(version);
        }

        public AnimState setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public AnimState buildType(String type) {
            return setChannel(type);
        }

        /** The flavor names the FileProvider too: {@code <package>.<flavor>.FileProvider}. */
        public AnimState setFlavor(String flavor) {
            this.flavor = flavor;
            providerSuffix = flavor;
            authorityName = flavor;
            return this;
        }

        public AnimState flavor(String flavor) {
            return setFlavor(flavor);
        }

        public AnimState setServerConfig(ErrorCode uaPart) {
            userAgentParts.add(uaPart);
            return this;
        }

        /**
         * This String overload replaces the whole User-Agent string, while the ErrorCode overload
         * below appends to userAgentParts. Neither one touches the other's field.
         */
        public AnimState setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** Adds the login module's part (code 0 puts it first) to the User-Agent. */
        public AnimState setUserAgent(ErrorCode uaPart) {
            return setServerConfig(uaPart);
        }

        public String getUserAgent() {
            return userAgent;
        }

        public AnimState setThemeRes(int theme) {
            themeRes = theme;
            return this;
        }

        public AnimState theme(int theme) {
            return setThemeRes(theme);
        }

        public AnimState setSlideInRight(int anim) {
            enterAnim = anim;
            return this;
        }

        public AnimState enterAnim(int anim) {
            return setSlideInRight(anim);
        }

        public AnimState setSlideOutLeft(int anim) {
            exitAnim = anim;
            return this;
        }

        public AnimState exitAnim(int anim) {
            return setSlideOutLeft(anim);
        }

        public AnimState setSlideInLeft(int anim) {
            popEnterAnim = anim;
            return this;
        }

        public AnimState popEnterAnim(int anim) {
            return setSlideInLeft(anim);
        }

        public AnimState setSlideOutRight(int anim) {
            popExitAnim = anim;
            return this;
        }

        public AnimState popExitAnim(int anim) {
            return setSlideOutRight(anim);
        }

        public AnimState setAnimStyle(int style) {
            windowAnimations = style;
            return this;
        }

        public AnimState animStyle(int style) {
            return setAnimStyle(style);
        }

        public AnimState setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public AnimState compatNotch(boolean compatNotch) {
            return setCompatNotch(compatNotch);
        }

        public AnimState setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AnimState landscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        public AnimState setDomainRecovery(String[][] domains, String[] checkUrls,
                                           DomainRecovery.DomainChangeListener listener) {
            this.domains = domains;
            this.checkUrls = checkUrls;
            this.domainListener = listener;
            return this;
        }

        /** Where downloads go: the app's external files, or its internal files without them. */
        public String getDownloadDir() {
            // getExternalFilesDir returns null when external storage is unavailable, and creates
            // the folder when it returns one. The fallback path, <files dir>/download, is only
            // built as a path; nothing here creates it.
            File dir = context.getExternalFilesDir(downloadFolder);
            if (dir == null) {
                dir = new File(context.getFilesDir(), downloadFolder);
            }
            return dir.getAbsolutePath();
        }

        public String getDataDir() {
            return context.getApplicationInfo().dataDir;
        }
    }
}
