/*
 * Progress dialog that starts the clip encode itself when its view is built, then wires the cancel
 * button to the returned task. It holds the fragment, the request and the result listener, which
 * ClipProgressListener reads when the encode finishes, and the cancelled flag that
 * CancelClickListener sets.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.VideoEditor;
import app.progress.DownloadProgressDialog;
import app.ui.BaseDialog;

class ClipProgressDialog extends DownloadProgressDialog {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRequest request;
    final ResultCallback5 listener;
    /**
     * Set only by the cancel button and read on finish to suppress the failure toast.
     */
    boolean cancelled = false;

    ClipProgressDialog(VideoEditFragment videoEditFragment, Activity activity, BaseDialog.DialogBuilder builder,
                       VideoEditFragment.ClipRequest request, ResultCallback5<Void> listener) {
        super(activity, builder);

        this.fragment = videoEditFragment;
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected void initView() {
        super.initView();

        // A 0..10000 scale keeps fractional progress fine-grained, e.g. 0.4567 becomes 4567.
        setMax(10000);
        setProgress(0);

        VideoEditor clipper = fragment.clipper;
        FfmpegTask task = clipper.encodeClip(request.inputPath, request.startMs,
                request.durationMs, request.outputPath,
                new ClipProgressListener(this));

        // Wired after encodeClip returns because the handler needs the task it cancels.
        setOnClick(ResUtils.id("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
