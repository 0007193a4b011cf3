package cn.m4399.operate;

import android.app.Activity;

import app.share.VideoShareDialog;
import cn.m4399.operate.video.record.container.RecordManager;
import model.VideoItem;
import video.VideoStore;

/**
 * Where an edited video goes: published through the share dialog, or kept as a draft.
 */
public class VideoPublisher {
    /** Opens the share dialog for the file; the callback hears whether it was shared. */
    public static void publish(Activity activity, String file, ResultCallback5<Void> callback) {
        VideoShareDialog.show3(activity, file, callback);
    }

    /** Lists the file among the drafts. */
    public static void save(String file) {
        VideoStore store = RecordManager.getInstance().store;
        VideoItem draft = store.add(file, 0);
        // Type 1 lists the item among the drafts, and update stores that change.
        draft.type = 1;
        store.update(draft, true);
    }
}
