/*
 * Gates an upgrade dialog on the init state's loginFlow flag. When the flag is off, OK is reported
 * at once; when it is on, UpgradeDialog gets the callback, or FAILED is reported if the activity
 * is not alive.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;

public class LoginGuard {

    public static void runIfEnabled(Activity activity, ResultCallback5<Void> callback) {
        if (isEnabled()) {
            if (!SystemChecks.isAlive(activity)) {
                Logger.errorAlways("activity not valid");
                callback.onResult(Result.FAILED);
                return;
            }

            UpgradeDialog.showDialog(activity, callback);
        } else {
            callback.onResult(Result.OK);
        }
    }

    public static boolean isEnabled() {
        return DeviceManager.getInstance().getInitState().loginFlow.enabled;
    }
}
