package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResultCallback5;

import result.Result;

/**
 * The callback after clipping is done.
 */
class ProgressDoneCallback implements ResultCallback5<Void> {
    final ShowProgressCallback showProgress;

    ProgressDoneCallback(ShowProgressCallback showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public void onResult(Result<Void> result) {
        // Cache success result to avoid repeatedly video clipping.
        if (result.isSuccess()) {
            showProgress.step.fragment.lastClip = showProgress.step.request;
        }
        // Failures are passed on too, so the caller always hears back exactly once.
        showProgress.step.callback.onResult(result);
    }
}
