/*
 * Finishes a retried config fetch: on success it closes the network-error dialog first, then hands
 * every result to the caller's original callback held by the listener.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ResultCallback5;
import result.Result;

class DismissCallback implements ResultCallback5<AppConfig2> {
    final RetryCallback retryCallback;

    DismissCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onResult(Result<AppConfig2> result) {
        if (result.isSuccess()) {
            retryCallback.dialog.dismiss();
        }
        retryCallback.listener.callback.onResult(result);
    }
}
