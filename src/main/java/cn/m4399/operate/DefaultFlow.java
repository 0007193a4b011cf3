package cn.m4399.operate;

import android.app.Activity;

import result.Result;

/**
 * The gate before play when the server's activation check is off: nothing is checked, so the
 * player may go on at once.
 */
class DefaultFlow implements TaskLauncher {
    private ResultCallback5<Void> callback;

    /**
     * The activity is not kept. Nothing here needs it.
     */
    DefaultFlow(Activity activity, ResultCallback5<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        callback.onResult(Result.SUCCESS);
    }

    @Override
    public void startWithCallback(ResultCallback5<Void> resultCallback) {
        // Replaces the constructor's callback, so later calls to start report to this one.
        this.callback = resultCallback;
        start();
    }
}
