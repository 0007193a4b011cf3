/*
 * Handles the upgrade result during startup. An offered upgrade is shown as a dialog, and other
 * outcomes go on to the notice step, except unexpected codes, where startup stops after a log.
 */
package cn.m4399.operate;

import android.app.Activity;

import result.Result;
import cn.m4399.operate.main.upgrade.UpgradeController;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.AppConfig2;

class UpgradeCallback implements ResultCallback5<UpgradeModel> {
    final Activity activity;
    final AppConfig2 config;

    UpgradeCallback(Activity activity, AppConfig2 config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onResult(Result<UpgradeModel> result) {
        int code = result.getCode();
        // Code 200 without an offered upgrade, 10501 and 610 all fall through to showNotice; any
        // other code only logs.
        if (code == 200) {
            // With an offered upgrade, the notice step waits for the dialog's dismiss listener.
            if (result.getData().isOk()) {
                UpgradeController.showDialog(
                        result.getData(), new UpgradeDismissListener(this));
                return;
            }
        } else if (code != 10501 && code != 610) {
            Logger.verbose("Quick check upgrade failed: %s", result.getMessage());
            return;
        }

        OperateSdk.showNotice(activity, config);
    }
}
