/*
 * Static helpers for the running Android app: package lookups through PackageManager, starting the
 * system installer for an APK, ending the process, and lazily cached device and version values.
 * Most cached values live in volatile static fields that are filled with double-checked locking on
 * the AppUtils class monitor. Values read from DeviceInfoProvider are fetched again on later calls
 * while they are still null or empty. Foreground state comes from ForegroundCache, a TimedCache
 * whose loader asks ActivityManager for this process's importance. Most methods need AppContext to
 * already hold a context.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class AppUtils {
    /**
     * Stays null until DeviceInfoProvider returns a non-null value; getSdkVersionCode reports -1
     * until then.
     */
    private static volatile Long sdkVersionCode;
    /**
     * Null means not loaded yet. Once loaded it is a version name, or an empty string when the
     * package is absent, and the getter does not reload either value.
     */
    private static volatile String gameBoxVersionName;
    private static volatile String deviceId;
    private static volatile String uuid;
    private static volatile String serialNumber;
    private static volatile String hostAppName;

    /**
     * Created lazily by isForeground with a 5000 ms timeout, or replaced by setCacheTimeout.
     */
    private static volatile ForegroundCache foregroundCache;

    /**
     * Return the application info of the giving package name
     *
     * @return the application info of the giving package name
     */
    public static ApplicationInfo findApplicationInfo(final String packageName) {
        try {
            // On a missing package this logs and returns null instead of throwing.
            return AppContext.getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorFormat("Package '%s' not found, %s", packageName, e.getMessage());
        }
        return null;
    }

    /**
     * Set the foreground state cache timeout, in seconds.
     */
    public static void setCacheTimeout(long timeout) {
        // Converts seconds to milliseconds, so 30 becomes 30000. A new cache replaces the old one,
        // so any value cached earlier is dropped.
        AppUtils.foregroundCache = new ForegroundCache(1000 * timeout);
    }

    /**
     * Exit the running application.
     *
     * @param context The current activity.
     */
    public static void exitApp(Activity context) {
        // The activity is finished only when SystemChecks reports it alive. The process is killed
        // in either case.
        if (SystemChecks.isAlive(context)) {
            context.finish();
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Install app with the given apk.
     *
     * @param file The local apk.
     * @return {@code True} to start the installer activity successfully,
     * {@code false} to start failed.
     */
    public static boolean installApkFile(File file) {
        return AppUtils.startInstallActivity(file.getAbsolutePath());
    }

    /**
     * Return current application ApplicationInfo instance.
     *
     * @return current application ApplicationInfo instance.
     */
    public static ApplicationInfo getAppInfo() {
        // Returns null when AppContext has no context yet.
        return AppContext.getContext() == null ? null : AppContext.getContext().getApplicationInfo();
    }

    /**
     * Foreground, visible and perceptible importances count as foreground. Any other value,
     * including the 0 that queryAppImportance returns on failure, does not.
     */
    private static boolean isForegroundImportance(int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    /**
     * A null or empty uuid is read again on every call. Callers get "" instead of null.
     */
    public static String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(uuid)) {
                    uuid = DeviceInfoProvider.readUuid();
                }
            }
        }
        return StringUtils.orEmpty(uuid);
    }

    public static boolean startInstallActivity(final String apkPath) {
        File apkFile = new File(apkPath);
        // A missing file returns false before any intent is built.
        if (!apkFile.exists()) {
            return false;
        }

        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets startActivity run from the non-activity context that AppContext may hold.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        String type = "application/vnd.android.package-archive";
        try {
            // Android 7.0 and above use a FileProvider content Uri with read permission granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = context.getApplicationInfo().packageName;
                // For example, host "com.example.game" with suffix "p" gives the authority
                // "com.example.game.p.FileProvider". A provider with that authority must exist, or
                // getUriForFile throws and the method returns false.
                String authority = hostName
                        + "." + AppContext.getConfig().providerSuffix
                        + ".FileProvider";
                Logger.printError("Target apk path: %s, hostName: %s, authority: %s", apkPath, hostName, authority);
                data = FileProvider.getUriForFile(context, authority, apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger.printError("Target apk path: %s, apk exists? %s", apkPath, apkFile.exists());
                // Below Android 7.0 a plain file Uri is passed to the installer.
                data = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(data, type);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.errorFormat("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(),
                    apkPath,
                    context.getApplicationInfo().targetSdkVersion,
                    Build.VERSION.SDK_INT);
        }
        return false;
    }

    /**
     * Always queries PackageManager and overwrites the cached name, so callers can refresh it. An
     * absent package is stored as "".
     */
    public static String loadGameBoxVersionName() {
        PackageInfo info = AppUtils.findPackageInfo("com.m4399.gamecenter");
        String version = info != null ? info.versionName : "";
        synchronized (AppUtils.class) {
            AppUtils.gameBoxVersionName = version;
        }
        return version;
    }

    /**
     * Check whether this package is installed.
     *
     * @param packageName The package name.
     * @return {@code true} to installed, {@code false} not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        return findPackageInfo(packageName) != null;
    }

    /**
     * Return this GameBox versionCode.
     *
     * @return the GameBox versionCode
     */
    public static long getGameBoxVersionCode() {
        PackageInfo info = findPackageInfo("com.m4399.gamecenter");
        // Returns -1 when the package is not installed.
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Return the package info of the giving package name
     *
     * @param packageName The package name.
     * @return the PackageInfo object
     */
    public static PackageInfo findPackageInfo(String packageName) {
        try {
            // A NameNotFoundException is logged and turned into null. isPackageInstalled and the
            // version getters treat null as not installed.
            return AppContext.getContext().getPackageManager()
                    .getPackageInfo(packageName, 16384);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorFormat("Package '%s' not found, %s", packageName, e.getMessage());
        }
        return null;
    }

    /**
     * Return the gamebox versionName.
     *
     * @return the gamebox versionName.
     */
    public static String getGameBoxVersionName() {
        // Loads only on the first call. Later calls return the stored value, even when it is "".
        if (AppUtils.gameBoxVersionName == null) {
            synchronized (AppUtils.class) {
                if (AppUtils.gameBoxVersionName == null) {
                    loadGameBoxVersionName();
                }
            }
        }
        return AppUtils.gameBoxVersionName;
    }

    /**
     * Returns the importance of the running process whose name equals this app's package name. It
     * returns 0 when the service is missing, the list is null or empty, no process matches, or
     * anything throws.
     */
    private static int queryAppImportance() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return 0;
            }
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (null != appProcesses && appProcesses.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(AppContext.getContext().getPackageName())) {
                        return appProcess.importance;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Falls back to a 5000 ms cache when setCacheTimeout was never called.
     */
    public static boolean isForeground() {
        if (foregroundCache == null) {
            foregroundCache = new ForegroundCache(5000L);
        }
        return foregroundCache.getValue();
    }

    public static String getDeviceId() {
        // Only null triggers a read. An empty id from the provider is kept and not read again,
        // unlike uuid and serialNumber.
        if (deviceId == null) {
            synchronized (AppUtils.class) {
                if (deviceId == null) {
                    String deviceId = DeviceInfoProvider.readDeviceId();
                    AppUtils.deviceId = deviceId;
                }
            }
        }
        return StringUtils.orEmpty(deviceId);
    }

    /**
     * Return host app name.
     *
     * @return {@code GameBox} if game box opened, {@code YiWan} if YiWan opened, otherwise {@code Origin}.
     */
    public static String getHostAppName() {
        Context context = AppContext.getContext();
        // A result is cached only when a marker file is found, so the "Origin" case checks the
        // files directory again on every call. The first marker found wins.
        if (AppUtils.hostAppName == null && context != null) {
            File dirFiles = context.getFilesDir();
            if (new File(dirFiles, "com.m4399.gamecenter").exists()) {
                hostAppName = "GameBox";
            } else if (new File(dirFiles, "com.diskplay.app").exists()) {
                hostAppName = "YiWan";
            }
        }
        return AppUtils.hostAppName == null ? "Origin" : AppUtils.hostAppName;
    }

    /**
     * Get sdk version code
     *
     * @return sdk version code
     */
    public static long getSdkVersionCode() {
        if (sdkVersionCode == null) {
            synchronized (AppUtils.class) {
                if (sdkVersionCode == null) {
                    Integer version = DeviceInfoProvider.readSdkVersionCode();
                    // A null version is not cached, so the next call asks the provider again.
                    if (version != null) {
                        sdkVersionCode = (long) version;
                    }
                }
            }
        }
        return sdkVersionCode == null ? -1L : sdkVersionCode;
    }

    public static String getSerialNumber() {
        // A null or empty serial number is read again on each call, and "" is returned instead of
        // null.
        if (TextUtils.isEmpty(serialNumber)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(serialNumber)) {
                    serialNumber = DeviceInfoProvider.readSerialNumber();
                }
            }
        }
        return StringUtils.orEmpty(serialNumber);
    }

    private static class ForegroundCache extends TimedCache<Boolean> {

        public ForegroundCache(long timeout) {
            super(timeout);
        }

        /**
         * Each reload queries ActivityManager afresh and maps the importance through
         * isForegroundImportance.
         */
        @Override
        protected Boolean loadValue() {
            int importance = AppUtils.queryAppImportance();
            return isForegroundImportance(importance);
        }

    }

}
