package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Reads the app's own package facts that AppUtils caches: its label (sent as "name"), package name,
 * version name and version code. A read that fails gives null.
 */
final class DeviceInfoProvider {
    private DeviceInfoProvider() {
    }

    /**
     * Null whenever the lookup throws, including when no context is set.
     */
    private static PackageInfo packageInfo() {
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    static String readUuid() {
        Context context = AppContext.getContext();
        // Null without a context. valueOf turns the label, which may be any CharSequence, into a
        // String.
        return context == null ? null : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    static String readDeviceId() {
        Context context = AppContext.getContext();
        return context == null ? null : context.getPackageName();
    }

    @SuppressWarnings("deprecation")
    static Integer readSdkVersionCode() {
        PackageInfo info = packageInfo();
        // Boxed to Integer so that a failed read can return null instead of a number.
        return info == null ? null : info.versionCode;
    }

    static String readSerialNumber() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }
}
