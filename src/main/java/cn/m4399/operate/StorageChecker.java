package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.StatFs;

import app.ui.BaseDialog;
import result.Result;
import ui.MessageDialog;

import java.io.File;

/**
 * Checks that a directory's storage has a given amount of free space; by default room for a few
 * minutes of screen recording.
 */
public class StorageChecker {
    /**
     * 200 MB, which is 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    static final long DEFAULT_BYTES = 200L * 1024 * 1024;
    private final long requiredBytes;

    public StorageChecker() {
        this(DEFAULT_BYTES);
    }

    public StorageChecker(long requiredBytes) {
        this.requiredBytes = requiredBytes;
    }

    /** Whether the storage of the directory, or of its nearest existing parent, has the room. */
    public boolean hasEnoughSpace(String dir) {
        File file = new File(dir);
        // A directory that hasn't been made yet is measured on its nearest existing parent. For
        // "/sdcard/a/b" when only "/sdcard" exists, "/sdcard" is checked.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // A path with no existing ancestor counts as not enough room. getAvailableBytes needs API
        // 18.
        return file != null && new StatFs(file.getPath()).getAvailableBytes() >= requiredBytes;
    }

    /**
     * SUCCESS when there is room; otherwise the user is told so on the activity, and the result is
     * FAILURE.
     */
    public void checkStorage(Activity activity, String dir, ResultCallback5<Void> callback) {
        if (hasEnoughSpace(dir)) {
            callback.onResult(Result.SUCCESS);
            return;
        }
        // The dialog is shown only on a live activity, but the callback gets FAILURE either way.
        if (SystemChecks.isAlive(activity)) {
            new MessageDialog(activity, new BaseDialog.DialogBuilder()
                    .width(ResUtils.dimen("m4399_dialog_width_medium"))
                    .positive(ResUtils.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }), ResUtils.string("m4399_record_insufficient_storage_space_tip")).show();
        }
        callback.onResult(Result.FAILURE);
    }
}
