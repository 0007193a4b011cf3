/*
 * Static helpers that post, delay or cancel Runnables on one Handler bound to the main Looper, so
 * each runnable runs on the UI thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

public class UiHandler2 {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void cancel(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
