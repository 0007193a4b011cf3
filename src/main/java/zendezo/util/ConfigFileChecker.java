/*
 * Tests for marker files in the app's external "config" directory: Ad-Log.config via the core's
 * context, Ad-Env.config via a given one.
 */
package zendezo.util;

import android.content.Context;

import java.io.File;

public class ConfigFileChecker {
    public static boolean isLogConfigPresent() {
        Context context = com.elvatix.zendezo.core.ZendeZoCore.getContext();
        if (context == null) {
            return false;
        }
        File externalFilesDir = context.getExternalFilesDir("config");
        // getExternalFilesDir returns null when external storage is unavailable, so a missing
        // context or missing storage reads as absent.
        if (externalFilesDir == null) {
            return false;
        } else {
            if (!externalFilesDir.exists()) {
                // The directory is created for later use; a freshly created one holds no file, so
                // the result is then false.
                externalFilesDir.mkdirs();
            }
            return new File(externalFilesDir.getAbsoluteFile(), "Ad-Log.config")
                    .exists();
        }
    }

    public static boolean isEnvConfigPresent(Context context) {
        if (context == null) {
            return false;
        }
        File externalFilesDir = context.getExternalFilesDir("config");
        if (externalFilesDir == null) {
            return false;
        }
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        return new File(externalFilesDir.getAbsoluteFile(),
                "Ad-Env.config").exists();
    }
}
