package app.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the pad verification steps when the network or an installed app changes, so the
 * "connect network" and "install game box" steps follow what the user did meanwhile.
 */
class PadStateReceiver extends BroadcastReceiver {
    private final PadFlowFragment fragment;

    PadStateReceiver(PadFlowFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the settings screen start from any Context, including one that
     * is not an activity.
     */
    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive after the fragment is detached; refreshing then would reach for
        // views and an activity it no longer has.
        if (fragment.isAdded()) {
            fragment.refreshStatus();
        }
    }
}
