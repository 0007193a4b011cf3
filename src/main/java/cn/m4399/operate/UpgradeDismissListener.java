/*
 * Continues startup to the notice step once the upgrade dialog closes, using the activity and
 * config its UpgradeCallback holds.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCallback outer;

    UpgradeDismissListener(UpgradeCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        OperateSdk.showNotice(outer.activity, outer.config);
    }
}
