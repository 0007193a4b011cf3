/*
 * First link in the clip chain: it carries the fragment, request and final callback, which
 * ShowProgressCallback and ProgressDoneCallback later read through this object, and any failure
 * goes straight to the final callback as FAILURE.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResultCallback5;

import result.Result;

/**
 * The callback after storage check is done; launches the storage guard on success.
 */
class ClipStepCallback implements ResultCallback5<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRequest request;
    final ResultCallback5 callback;

    ClipStepCallback(VideoEditFragment videoEditFragment, VideoEditFragment.ClipRequest request,
                     ResultCallback5<Void> callback) {
        this.fragment = videoEditFragment;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            fragment.storageGuard.launch(new ShowProgressCallback(this));
        } else {
            callback.onResult(Result.FAILURE);
        }
    }
}
