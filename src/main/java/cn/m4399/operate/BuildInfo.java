/*
 * Reads the platform's build values once, when the class loads, into several equal-valued aliases,
 * and names the active network. getNetworkType asks ConnectivityManager through the SDK's
 * application context, whereas isOnline and isRetryEnabled ask SystemChecks instead.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

/**
 * The device's build values and its network state.
 */
public final class BuildInfo {
    /**
     * Captured at class load. Each alias below copies the field it is set from.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final int sdkVersion = sdkInt;
    public static final int SDK_INT = sdkInt;
    public static final int APILEVEL = sdkInt;
    public static final String VERSION = Build.VERSION.RELEASE;
    public static final String version = VERSION;
    public static final String MODEL = Build.MODEL;
    public static final String model = MODEL;
    public static final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

    public static final String NETWORK_WIFI = "WIFI";
    public static final String NETWORK_MOBILE = "MOBILE";
    public static final String NETWORK_NONE = "NONE";

    private BuildInfo() {
    }

    /** MIUI sets its version name in the system properties. */
    public static boolean isMiui() {
        try {
            // SystemProperties is a hidden platform class reached by reflection. Any failure
            // there, such as the class or method being absent, answers false, and so does an empty
            // name.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String name = (String) properties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(name);
        } catch (Exception e) {
            return false;
        }
    }

    private static NetworkInfo activeNetwork() {
        // Needs AppContext's context to be set, which happens when the first AnimState is built.
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager gives null, which getNetworkType reports as NONE.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** WIFI, MOBILE, the type name of another network, or NONE without one. */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is not connected, for example one still connecting, also
        // counts as NONE.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            default:
                // Any other type gives the platform's type name, and both isWifi and isMobile
                // answer false for it.
                return info.getTypeName();
        }
    }

    public static String networkType() {
        return getNetworkType();
    }

    public static boolean isWifi(String networkType) {
        return NETWORK_WIFI.equals(networkType);
    }

    public static boolean isMobile(String networkType) {
        return NETWORK_MOBILE.equals(networkType);
    }

    public static boolean isMobileNetwork() {
        return isMobile(getNetworkType());
    }

    public static boolean isOnline() {
        return SystemChecks.isNetworkAvailable();
    }

    public static boolean isNetworkDown() {
        return !isOnline();
    }

    /** A failed request is worth retrying only while the device is online. */
    public static boolean isRetryEnabled() {
        return isOnline();
    }
}
