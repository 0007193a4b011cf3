/*
 * Shows a short-lived clip-success bubble near the top of the screen, created three seconds after
 * showDelayed is called. Once shown, it dismisses itself after another three seconds or as soon as
 * the user scrolls on it, whichever comes first. On every dismissal RecordManager restarts the
 * suspension panel, unless its state is 2 or 6.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import app.ui.BaseDialog;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.video.record.container.RecordManager;

class ClipSuccessDialog extends BaseDialog {
    private GestureDetector gestureDetector;
    private boolean scrolled;

    ClipSuccessDialog(Activity activity, DialogBuilder builder) {
        // BaseDialog receives a builder that already has the layout, width, enter/exit animation
        // and translucent theme set.
        super(activity, builder.layout(ResUtils.layoutId("m4399_record_sus_bubble_clip_success"))
                .width(ResUtils.dimen("m4399_ope_record_dialog_width_big_elevation"))
                .animation(ResUtils.styleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .theme(ResUtils.styleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess"))
        );
        // dismiss and initWindow read the owner activity back, so it has to be set here.
        setOwnerActivity(activity);
    }

    static void showDelayed(final Activity activity) {
        RecordManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ClipSuccessDialog dlg = new ClipSuccessDialog(activity, new DialogBuilder());
                dlg.show();
            }
        }, 3000);
    }

    @Override
    public void dismiss() {
        int state = RecordManager.getInstance().getState();
        // In states 2 and 6 the panel is not restarted. Any other state calls startSuspension
        // before the dialog closes.
        if (state != 2 && state != 6) {
            RecordManager.getInstance().startSuspension(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed. The detector is fed only so it can spot a
        // scroll.
        return false;
    }

    @Override
    protected void initWindow() {
        applyWindowDefaults();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // In portrait with a nonzero remote bar height, the status bar height is added to the 20dp
        // offset. Otherwise the bubble sits 20dp below the top.
        if (SessionManager.getInstance().getProvider().isPortrait()
                && ImmersiveHelper.getRemoteBarHeight() != 0) {
            params.y = ResUtils.dp2px(20) + ImmersiveHelper.getStatusBarHeight(getOwnerActivity());
        } else {
            params.y = ResUtils.dp2px(20);
        }
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void initView() {
        findViewById(ResUtils.viewId("m4399_record_clip_success_ll"))
                .setElevation(ResUtils.dp2px(4));
        // This is the auto-dismiss timer. It does nothing if a scroll has already dismissed the
        // dialog.
        RecordManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scrolled) {
                    ClipSuccessDialog.this.dismiss();
                }
            }
        }, 3000);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ClipSuccessDialog.this.dismiss();
                // The flag is set after dismissing so that the pending timer does not dismiss a
                // second time.
                scrolled = true;
                return true;
            }
        });
    }
}
