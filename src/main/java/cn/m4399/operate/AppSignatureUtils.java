/*
 * Reads the first signing certificate of the running app as bytes through PackageManager,
 * returning null when the requested package is not the caller's own or when its package info
 * cannot be found.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppSignatureUtils {

    /**
     * Get the signature of target application.
     *
     * @param ctx Context
     * @param pkgName The package name of target app.
     * @return The signature
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static byte[] getAppSignature(Context ctx, String pkgName) {
        byte[] signature = null;
        PackageManager manager = ctx.getPackageManager();

        // Only the calling app's own package is looked up; any other name, even one that is
        // installed, yields null.
        if (ctx.getPackageName().equalsIgnoreCase(pkgName)) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return signature;
            }

            if (packageInfo.packageName.equals(pkgName)) {
                signature = packageInfo.signatures[0].toByteArray();
            }
        }

        return signature;
    }

}
