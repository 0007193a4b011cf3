package com.elvatix.zendezo.core;

import android.content.Context;

import zendezo.util.FileLogger;

/**
 * The ad SDK's core: started once by the app, it keeps the app's context for the SDK's file log
 * and clears log files of former days.
 */
public class ZendeZoCore {
    private static final String SDK_VERSION = "1.0.0";
    private static Context context;

    public static void init(Context context) {
        // Keeping the application context means the static field never holds on to an activity.
        ZendeZoCore.context = context.getApplicationContext();
        FileLogger.scheduleOldLogCleanup();
    }

    public static Context getContext() {
        // This is null until init has run.
        return context;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
