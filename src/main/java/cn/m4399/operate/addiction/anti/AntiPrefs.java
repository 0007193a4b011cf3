/*
 * Stores an integer count per user in a private SharedPreferences file, keyed by the uid string.
 * Each method returns 0 or does nothing when AppContext gives no context.
 */
package cn.m4399.operate.addiction.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.AppContext;

final class AntiPrefs {

    /**
     * A uid with no stored count reads as 0.
     */
    static int getCount(String uid) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return 0;
        }
        return pref.getInt(uid, 0);
    }

    /**
     * Removes the counts of every uid at once.
     */
    static void clearAll() {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().apply();
    }

    private static SharedPreferences getPrefs() {
        Context context = AppContext.get();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * Adds base to the stored value; for example, a stored 30 and base 60 leave 90.
     */
    static void increaseCount(String uid, int base) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        int count = pref.getInt(uid, 0);
        count += base;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(uid, count).apply();
    }

    /**
     * Overwrites the value; AntiHeartbeat writes 0 after handling a reply.
     */
    static void setCount(String uid, int count) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(uid, count).apply();
    }
}
