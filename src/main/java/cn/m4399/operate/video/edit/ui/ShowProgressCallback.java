package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResultCallback5;

import result.Result;

/**
 * The callback after the storage guard is launched; shows the progress dialog on success.
 */
class ShowProgressCallback implements ResultCallback5<Void> {
    final ClipStepCallback step;

    ShowProgressCallback(ClipStepCallback clipStepCallback) {
        step = clipStepCallback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            step.fragment.showClipProgress(step.request, new ProgressDoneCallback(this));
        } else {
            // The detailed result is replaced by a plain FAILURE, so the caller can release its
            // busy state.
            step.callback.onResult(Result.FAILURE);
        }
    }
}
