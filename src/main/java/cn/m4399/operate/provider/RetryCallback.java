/*
 * Handles the outcome of the server check that runs after a retry tap. A success refetches config
 * on the same flow and activity, wrapped in a DismissCallback. A failed check does nothing and
 * leaves the dialog open.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.ResultCallback5;
import result.Result;

class RetryCallback implements ResultCallback5<Void> {
    final RetryClickListener listener;
    final DialogInterface dialog;

    RetryCallback(RetryClickListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            listener.initFlow.fetchConfig(listener.activity, new DismissCallback(this));
        }
    }
}
