/*
 * Hosts the user-center web page in a dialog and closes it when a close broadcast arrives. The
 * constructor registers a broadcast receiver on the application context. `dismiss` unregisters it
 * and removes the display listener that `show` adds on API 17 and later. A tap on the root layout
 * sends a close signal instead of dismissing directly, and `initViews` exposes an account-action
 * bridge named "accountAction" to the page. The window is adjusted once after showing and again on
 * every display change.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.BaseDialog;
import ui.BaseWebDialog;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserCenterHelper;

public abstract class UserCenterDialog extends BaseWebDialog {
    /**
     * Copied from isDialogBox and used only when initViews passes it to applyPadding.
     */
    private final boolean dismissOnTouch;
    private BroadcastReceiver receiver;
    private ViewUtils.DisplayListener displayListener;

    public UserCenterDialog(Activity activity, boolean isDialogBox, String indexUrl, int theme) {
        super(activity, indexUrl, theme, new BaseDialog.DialogBuilder().setLayoutId(ResUtils.getLayoutId("m4399_ope_uc_general_html"))
                .setCancelable(true)
                .setAnimation(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .setWidth(-1)
                .setTheme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme")));

        this.setOwnerActivity(activity);
        // Registered at construction, so the receiver stays live from then until dismiss, even if
        // the dialog is never shown.
        registerDismissReceiver(activity);

        dismissOnTouch = isDialogBox;
    }

    private void registerDismissReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any failure while dismissing is printed and swallowed, so a bad dismiss
                    // cannot crash broadcast delivery.
                    UserCenterDialog.this.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the Application context, so dismiss must unregister through that same
        // context.
        activity.getApplication().registerReceiver(receiver, UserCenterHelper.buildCloseFilter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setupWindow(getWindow());
    }

    @Override
    protected void initViews() {
        super.initViews();
        jsBridge.addInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        View parent = (RelativeLayout) findViewById(ResUtils.getViewId("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onParentClick so subclasses can change what a tap on the root
                // layout does.
                onParentClick();
            }
        });

        UserCenterHelper.applyPadding(getOwnerActivity(), parent, dismissOnTouch);
    }

    protected void onParentClick() {
        UserCenterHelper.sendClose(getOwnerActivity());
    }

    @Override
    public void show() {
        super.show();
        ViewUtils.adjustWindow(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Kept in a field so dismiss removes this same listener; below API 17 it stays null
            // when dismiss passes it on.
            ViewUtils.addDisplayListener(getOwnerActivity(), displayListener = new ViewUtils.DisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);

                    ViewUtils.adjustWindow(getWindow());
                }
            });
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the field makes a second dismiss skip unregistering, which would otherwise
        // throw IllegalArgumentException for a receiver that is no longer registered.
        if (getOwnerActivity() != null && null != receiver) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }

        ViewUtils.removeDisplayListener(getOwnerActivity(), displayListener);
    }
}
