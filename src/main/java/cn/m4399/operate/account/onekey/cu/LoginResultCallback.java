/*
 * Receives the login activity's result, logs it and hands it to ResultRunnable on the activity's
 * UI thread, together with the provider and both callbacks the runnable needs to continue or end
 * the login.
 */
package cn.m4399.operate.account.onekey.cu;

import result.Result;
import android.app.Activity;

import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback5;

/**
 * The callback to the exchanging result with the short code.
 */
class LoginResultCallback implements ResultCallback5<String> {
    final CuLoginProvider provider;
    final Activity activity;
    final EventCallback2 eventCallback;
    final ItemsCallback itemsCallback;

    LoginResultCallback(CuLoginProvider provider, Activity activity, EventCallback2 eventCallback,
                        ItemsCallback itemsCallback) {
        this.provider = provider;
        this.activity = activity;
        this.eventCallback = eventCallback;
        this.itemsCallback = itemsCallback;
    }

    @Override
    public void onResult(Result<String> accessCode) {
        Logger.debugFormat("====== 3.3 Login-Cu callback: %s", accessCode.isSuccess());
        Logger.verbose("****** 3.3 Login-Cu callback: %s", accessCode);
        // runOnUiThread runs the task at once when already on the UI thread, otherwise posts it.
        this.activity.runOnUiThread(new ResultRunnable(this, accessCode));
    }
}
