package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The screen recorder as the user center's pages reach it.
 */
public class ScreenRecorder {
    /** Whether the system can record the screen (Android 5 and later). */
    public static boolean isSupported() {
        return RecordManager.getInstance().isSupported();
    }

    /**
     * Opens the record menu on the game's activity, when no recording is running; otherwise the
     * user is told why not.
     */
    public static void start(Activity activity) {
        // When canStart is false it has already told the user why, so nothing more is done here.
        if (RecordManager.getInstance().canStart()) {
            RecordManager.getInstance().saveRecording(activity);
        }
    }
}
