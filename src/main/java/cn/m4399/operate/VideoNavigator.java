package cn.m4399.operate;

import android.app.Activity;

import app.ui.FragmentLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import model.VideoItem;
import video.VideoStore;

/**
 * Opens a stored video in the video editor, which trims it to a new file of the store and
 * publishes it or saves it as a draft.
 */
public class VideoNavigator {
    public static void open(Activity activity, long id, VideoStore store) {
        VideoItem video = store.find(id);
        // The item is checked before its path is read. A missing video stops here with a toast.
        if (!store.exists(video)) {
            UiHelper.showToast(ResUtils.string("m4399_ope_video_edit_video_error_dialog_message"));
            return;
        }
        FragmentLauncher.of(activity, OperateActivity.class)
                .fragment(VideoEditFragment.class)
                .extra("input", video.path)
                .extra("output", store.newClipPath())
                .start();
    }
}
