/*
 * Keeps the current upgrade flow in a static field. The first call creates and starts it, and
 * later calls made while it exists reattach to it with a new callback. The flow type depends on
 * whether activation is enabled in the init state.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;

public class UpgradeDialog {
    private static TaskLauncher currentDialog;

    public static void showDialog(Activity activity, final ResultCallback5<Void> callback) {
        if (null == currentDialog) {
            currentDialog = createDialog(activity, new ResultCallback5<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    // Clearing the field before forwarding lets the next showDialog call build a
                    // fresh flow.
                    currentDialog = null;
                    callback.onResult(result);
                }
            });
            currentDialog.start();
        } else {
            // The activity passed in is not used on this path; the running flow keeps the activity
            // it was created with.
            currentDialog.startWithCallback(new ResultCallback5<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    currentDialog = null;
                    callback.onResult(result);
                }
            });
        }
    }

    private static TaskLauncher createDialog(Activity activity, ResultCallback5<Void> callback) {
        return DeviceManager.getInstance().getInitState().activation.isEnabled()
                ? new ActivationFlow(activity, callback)
                : new DefaultFlow(activity, callback);
    }
}
