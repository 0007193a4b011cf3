package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordManager;
import result.Result;

/**
 * Shares a saved recording through the SDK's video share dialog.
 */
public class ShareHelper {
    /**
     * The title names the recording in the log of how the share ended; the dialog itself shows
     * the video's cover.
     */
    public static void share(Activity activity, String path, final String title) {
        // The outcome is only logged, and the caller hears nothing back.
        RecordManager.getInstance().checkSource(activity, path, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                Logger.verbose("Share of %s: %s", title, result);
            }
        });
    }
}
