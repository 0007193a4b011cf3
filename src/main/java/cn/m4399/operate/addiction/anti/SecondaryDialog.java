/*
 * A content dialog that can be closed from anywhere in the app by broadcasting CLOSE_ACTION. It
 * registers an application-level receiver at construction; dismiss unregisters it and closes the
 * window 800 ms later.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.SessionManager;

public class SecondaryDialog extends ContentDialog {
    /**
     * Built once when the class loads by appending the game key, so SessionManager must already
     * have a provider by then, and each game gets its own action.
     */
    public static final String CLOSE_ACTION = "close.secondary.dialog" + SessionManager.getInstance().getProvider().getGameKey();

    private BroadcastReceiver closeReceiver;

    public SecondaryDialog(Activity activity, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
        setOwnerActivity(activity);

        registerCloseReceiver(activity);
    }

    private void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the Application context, so the receiver outlives the owner activity and
        // has to be unregistered explicitly.
        activity.getApplication().registerReceiver(closeReceiver, filter);
    }

    @Override
    public void dismiss() {
        if (getOwnerActivity() != null) {
            // Must remove the listener
            if (closeReceiver != null) {
                getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
                // Nulling the field makes a second dismiss skip unregistering, which Android would
                // reject with an exception for a receiver it no longer knows.
                closeReceiver = null;
            }
        }

        // new Handler() uses the calling thread's looper; the real dismissal happens 800 ms later
        // and its exceptions are only printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SecondaryDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    @Override
    protected void initViews() {
    }
}
