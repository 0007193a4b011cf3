package cn.m4399.operate;

import android.content.Context;

import java.io.File;
import java.util.Properties;

/**
 * The app's settings for the SDK: the properties file {@code config/operate.properties} in the
 * app's external files (put there by the developer, or by the host before a run). Each value is
 * read when asked for, so a setting takes effect on its next use.
 */
public class ConfigReader {
    static final String FILE = "config/operate.properties";

    private static Properties settings() {
        Context context = AppContext.getContext();
        File dir = context == null ? null : context.getExternalFilesDir(null);
        // With no context or no external storage the settings are empty, so every lookup returns
        // its default.
        return dir == null ? new Properties() : PropertiesUtils.load(new File(dir, FILE));
    }

    public static String getString(String key, String defValue) {
        // The file is loaded again on every call; when several keys are needed, load once and keep
        // the result.
        return settings().getProperty(key, defValue);
    }

    public static String get(String key, String defValue) {
        return getString(key, defValue);
    }

    public static String read(String key, String defValue) {
        return getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        try {
            // Spaces around a number are allowed; anything else that is not a number gives
            // defValue.
            return Integer.parseInt(getString(key, String.valueOf(defValue)).trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
