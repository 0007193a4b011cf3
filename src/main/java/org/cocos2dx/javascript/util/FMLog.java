/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

public class FMLog {
    private static final String TAG = "FMLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
