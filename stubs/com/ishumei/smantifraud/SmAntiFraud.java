/*
 * Stand-in for the Shumei anti-fraud SDK (com.ishumei.smantifraud), as far as the operations SDK
 * calls it: create starts it for the app, and getDeviceId gives the device's id. The id here is
 * the MD5 of the device's fingerprint (Android id, maker, model, build fingerprint), so it stays
 * the same on one device; the real SDK gets its id from its own service.
 */
package com.ishumei.smantifraud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public final class SmAntiFraud {
    private static String deviceId = "";

    private SmAntiFraud() {
    }

    public static synchronized void create(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String fingerprint = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|"
                + Build.FINGERPRINT;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(fingerprint.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            deviceId = hex.toString();
        } catch (Exception e) {
            deviceId = "";
        }
    }

    /** Empty before create. */
    public static synchronized String getDeviceId() {
        return deviceId;
    }
}
