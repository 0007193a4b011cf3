/*
 * Wraps SharedPreferences so that every key, and every string value, is stored encrypted through
 * DesCipher. The static helpers use the default file and commit each write on its own. To write
 * several values at once, chain put calls on one instance and then call apply.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private SharedPrefs() {
    }

    public static float getFloat(String key, float defValue) {
        return getDefault().readFloat(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getDefault().readInt(key, defValue);
    }

    static String decrypt(String plain) {
        return DesCipher.decrypt(plain);
    }

    public static String getString(String key, String defValue) {
        return getDefault().readString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getDefault().readBoolean(key, defValue);
    }

    static String encrypt(String plain) {
        return DesCipher.encrypt(plain);
    }

    /**
     * The editor is created lazily and reused, so chained put calls are committed together by
     * apply().
     */
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * Each call returns a new instance with its own editor, so separate static save calls are
     * never batched together.
     */
    public static SharedPrefs getDefault() {
        SharedPrefs sp = new SharedPrefs();
        String appKey = AppContext.getSdkConfig().appKey;
        // The file name is the SDK appKey plus "_pref"; for example appKey "abc" gives "abc_pref".
        sp.prefs = AppContext.getContext().getSharedPreferences(appKey + "_pref", Context.MODE_PRIVATE);
        return sp;
    }

    public static SharedPrefs getNamed(String name) {
        SharedPrefs sp = new SharedPrefs();
        sp.prefs = AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp;
    }

    public static void saveFloat(String key, float value) {
        getDefault().putFloat(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        getDefault().putInt(key, value).apply();
    }

    public static void saveString(String key, String value) {
        getDefault().putString(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        getDefault().putBoolean(key, value).apply();
    }

    public static void removeKey(String key) {
        getDefault().remove(key).apply();
    }

    /**
     * With no put calls before it, this creates an empty editor and applies nothing.
     */
    public void apply() {
        getEditor().apply();
    }

    // read
    public float readFloat(String key, float defValue) {
        // Only the key is encrypted here; lookups rely on encrypt giving the same output for the
        // same key. Float, int and boolean values are stored as they are.
        return prefs.getFloat(encrypt(key), defValue);
    }

    public int readInt(String key, int defValue) {
        return prefs.getInt(encrypt(key), defValue);
    }

    public String readString(String key, String defValue) {
        // When the key is absent, defValue is returned as is, without decryption.
        if (prefs.contains(encrypt(key))) {
            return decrypt(prefs.getString(encrypt(key), defValue));
        }
        return defValue;
    }

    public boolean readBoolean(String key, boolean defValue) {
        return prefs.getBoolean(encrypt(key), defValue);
    }

    // write
    public SharedPrefs putFloat(String key, float value) {
        getEditor().putFloat(encrypt(key), value);
        return this;
    }

    public SharedPrefs putInt(String key, int value) {
        getEditor().putInt(encrypt(key), value);
        return this;
    }

    public SharedPrefs putString(String key, String value) {
        // A null value is skipped silently and the old value stays; use remove to clear it.
        if (value != null) {
            // Because the value is encrypted as well, it must be read with readString and not
            // straight from SharedPreferences.
            getEditor().putString(encrypt(key), encrypt(value));
        }
        return this;
    }

    public SharedPrefs putBoolean(String key, boolean value) {
        getEditor().putBoolean(encrypt(key), value);
        return this;
    }

    public SharedPrefs remove(String key) {
        getEditor().remove(encrypt(key));
        return this;
    }
}
