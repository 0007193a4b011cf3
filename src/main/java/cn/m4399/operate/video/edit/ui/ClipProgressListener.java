/*
 * Relays encode progress and the outcome from the clip task to ClipProgressDialog. On finish it
 * fills and dismisses the dialog, toasts a failure unless cancelled, reports the duration on
 * success, and always forwards SUCCESS or FAILURE to the dialog's listener.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ProgressCallback2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UiHelper;

import result.Result;

class ClipProgressListener implements ProgressCallback2 {
    final ClipProgressDialog dialog;

    ClipProgressListener(ClipProgressDialog clipProgressDialog) {
        this.dialog = clipProgressDialog;
    }

    @Override
    public void onStart() {
        dialog.setProgress(0);
    }

    @Override
    public void onProgress(float progress) {
        // Scales a 0..1 fraction to the dialog max, e.g. 0.25 with max 10000 gives 2500.
        dialog.setProgress((int) (dialog.getMax() * progress));
    }

    @Override
    public void onFinish(boolean success, String file) {
        dialog.setProgress(dialog.getMax());
        dialog.dismiss();

        if (!dialog.cancelled && !success) {
            UiHelper.showToast(ResUtils.string("m4399_ope_video_clip_failed"));
        }

        if (success) {
            dialog.fragment.reportDuration(dialog.request.durationMs);
        }

        dialog.listener.onResult(success ? Result.SUCCESS : Result.FAILURE);
    }
}
