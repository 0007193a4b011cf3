/*
 * Cancel-button handler for the clip progress dialog: it marks the dialog cancelled before
 * cancelling the encode task, so the finish handler skips the failure toast.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.FfmpegTask;

class CancelClickListener implements View.OnClickListener {
    final ClipProgressDialog dialog;
    final FfmpegTask task;

    CancelClickListener(ClipProgressDialog clipProgressDialog, FfmpegTask task) {
        this.dialog = clipProgressDialog;
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        dialog.cancelled = true;
        task.cancel();
    }
}
