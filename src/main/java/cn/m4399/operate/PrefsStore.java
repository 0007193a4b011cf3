/*
 * Stores settings in private SharedPreferences files, hashing every key with Md5Util.md5 before it
 * is read or written. Most calls use the "ssoconfigs" file; the *FromFile and editFile variants
 * name the file. init must run first, because every call resolves its file through the stored
 * application context. Direct writes commit immediately; PrefsEditor batches writes until apply or
 * commit.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Simple wrapper for {@link SharedPreferences}
 */
@SuppressLint("ApplySharedPref")
public class PrefsStore {

    /**
     * Application context only, so holding it statically does not keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak") private static Context appContext;

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    private static SharedPreferences ref(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsEditor editFile(String name) {
        return new PrefsEditor(ref(name).edit());
    }

    public static PrefsEditor editConfigs() {
        return new PrefsEditor(ref("ssoconfigs").edit());
    }

    public static String getStringFromFile(String fileName, String key, String defaultValue) {
        // The key is hashed here, so a value stored under a raw, unhashed key in the same file is
        // never found.
        return ref(fileName).getString(Md5Util.md5(key), defaultValue);
    }

    public static int getIntFromFile(String fileName, String key, int defaultValue) {
        return ref(fileName).getInt(Md5Util.md5(key), defaultValue);
    }

    public static long getLongFromFile(String fileName, String key, long defaultValue) {
        return ref(fileName).getLong(Md5Util.md5(key), defaultValue);
    }

    public static void putString(String key, String value) {
        // commit writes synchronously on the calling thread before returning.
        ref("ssoconfigs").edit().putString(Md5Util.md5(key), value).commit();
    }

    public static String getString(String key, String defaultValue) {
        return ref("ssoconfigs").getString(Md5Util.md5(key), defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return ref("ssoconfigs").getInt(Md5Util.md5(key), defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return ref("ssoconfigs").getLong(Md5Util.md5(key), defaultValue);
    }

    public static void remove(String key) {
        ref("ssoconfigs").edit().remove(Md5Util.md5(key)).commit();
    }

    /**
     * Writes all entries in one commit; a null or empty map writes nothing.
     */
    public static void putAll(Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            SharedPreferences.Editor editor = ref("ssoconfigs").edit();
            for (String key : params.keySet()) {
                Object value = params.get(key);
                key = Md5Util.md5(key);
                // Only String, Integer, Long and Boolean values are stored; a value of any other
                // type, or null, is skipped without error.
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
            editor.commit();
        }
    }

    /**
     * Wraps one SharedPreferences.Editor and hashes keys the same way as the static getters;
     * nothing is stored until apply (async) or commit (sync) is called.
     */
    public static class PrefsEditor {
        private final SharedPreferences.Editor editor;

        PrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void apply() {
            editor.apply();
        }

        public void commit() {
            editor.commit();
        }

        /**
         * Marks the whole file for removal, taking effect only after apply or commit.
         */
        public void clear() {
            editor.clear();
        }

        public void putString(String key, String value) {
            editor.putString(Md5Util.md5(key), value);
        }

        public void putInt(String key, int value) {
            editor.putInt(Md5Util.md5(key), value);
        }

        public void putLong(String key, long value) {
            editor.putLong(Md5Util.md5(key), value);
        }

        public void remove(String key) {
            editor.remove(Md5Util.md5(key));
        }
    }
}
