/*
 * Web fragment that closes itself when a broadcast matching UserCenterHelper's close filter
 * arrives. It also drives ImmersiveHelper across its life: enabled from isRefreshEnabled() at
 * init, applied after view creation, reset on finish and disabled on destroy.
 */
package app.operate.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.HtmlFragment;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.UserCenterHelper;

public class ReceiverFragment extends HtmlFragment {
    private BroadcastReceiver receiver;

    @Override
    public void finish(int resultCode) {
        super.finish(resultCode);
        ImmersiveHelper.resetActivity(getActivity());
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Subclasses override isRefreshEnabled to turn the helper on; the default false keeps it
        // off.
        ImmersiveHelper.setEnabled(isRefreshEnabled());
        ImmersiveHelper.resetActivity(getActivity());

        if (getActivity() != null) {
            registerReceiver(getActivity());
        }
    }

    private void registerReceiver(Activity activity) {

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Errors from close() are printed, so they do not escape the broadcast callback.
                try {
                    close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, UserCenterHelper.buildCloseFilter());
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a receiver was registered and the activity is still attached.
        // Clearing the field keeps a repeated call from unregistering twice.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        // Switched off on every destroy, whatever onInit enabled.
        ImmersiveHelper.setEnabled(false);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImmersiveHelper.applyToActivity(getActivity());
    }

    protected boolean isRefreshEnabled() {
        return false;
    }
}
