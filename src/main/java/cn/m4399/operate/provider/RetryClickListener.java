/*
 * Handles the retry button on the network-error dialog. It keeps the init flow, the activity and
 * the caller's callback, and on each tap asks RetryThrottle to check the server, continuing
 * through a RetryCallback bound to that dialog.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.RetryThrottle;

class RetryClickListener implements DialogInterface.OnClickListener {
    final InitFlow initFlow;
    final Activity activity;
    final ResultCallback5 callback;

    RetryClickListener(InitFlow flow, Activity activity, ResultCallback5 callback) {
        this.initFlow = flow;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        RetryThrottle.checkServer(new RetryCallback(this, dialog));
    }
}
