/*
 * Shows a single message dialog whose positive label counts down once per second. When the count
 * reaches zero, or the button is pressed, the dialog is dismissed and the same close steps run:
 * UserCenterHelper.sendClose and AccountFlows.setAgreed(false). The static show method takes the
 * current activity from DeviceManager and refuses when that activity is not alive or a dialog is
 * already up. initView creates a CountdownTimer on the positive TextView, and dismiss stops it.
 */
package cn.m4399.operate;

import ui.MessageDialog;
import app.ui.BaseDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Countdown dialog that kicks off after the countdown ends; only one is shown at a time.
 */
class CountdownDialog extends MessageDialog {
    /**
     * Shared by all instances. It is checked and set inside the synchronized show method and
     * cleared by the dismiss listener.
     */
    private static boolean shown;

    private final int seconds;
    private final String message;
    private CountdownTimer countdown;

    public CountdownDialog(final Activity activity, String title, String message, int seconds) {
        super(
                activity,
                new BaseDialog.DialogBuilder()
                        .content(title)
                        .positive(
                                message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button path closes against the activity passed to
                                        // the constructor, whereas the timer path asks
                                        // DeviceManager for the current activity.
                                        UserCenterHelper.sendClose(activity);
                                        AccountFlows.setAgreed(false);
                                        dialog.dismiss();
                                    }
                                }));

        this.message = message;
        this.seconds = seconds;
        setOwnerActivity(activity);
    }

    static synchronized void show(String title, String message, int seconds) {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (!SystemChecks.isAlive(activity) || shown) {
            return;
        }

        final Dialog dialog = new CountdownDialog(activity, title, message, seconds);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = false;
            }
        });
        dialog.show();
        // The flag is set only after show, and both dismiss paths clear it through the listener
        // registered above.
        shown = true;
    }

    @Override
    public void dismiss() {
        countdown.stop();
        super.dismiss();
    }

    @Override
    protected void initView() {
        // The superclass builds the views first, so the positive TextView can be found below.
        super.initView();

        TextView confirm = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
        countdown = new CountdownTimer(confirm);
        countdown.start();
    }

    private class CountdownTimer {
        private final TextView textView;
        private int remaining;

        CountdownTimer(TextView textView) {
            this.textView = textView;
            this.remaining = seconds;
        }

        void start() {
            final int fmt = ResUtils.string("m4399_ope_init_kickoff_fmt");
            textView.setText(
                    ResUtils.format(fmt, message, remaining));
            textView.postDelayed(
                    new Runnable() {
                        public void run() {
                            // Example with seconds=3: the label shows 3, then 2 after one second,
                            // then 1, and at the third tick the value reaches 0 and the dialog
                            // closes. With a starting value of 0 or less, the first tick goes
                            // negative, neither branch runs, and only the button can close the
                            // dialog.
                            remaining--;

                            if (remaining > 0) {
                                textView.setText(
                                        ResUtils.format(fmt, message, remaining));
                                textView.postDelayed(this, 1000);
                            } else if (remaining == 0) {
                                dismiss();

                                UserCenterHelper.sendClose(DeviceManager.getInstance().getActivity());
                                AccountFlows.setAgreed(false);
                            }
                        }
                    },
                    1000);
        }

        void stop() {
            Handler handler = textView.getHandler();
            if (handler != null) {
                // Removes every pending callback and message on this view's handler, including the
                // next tick. The handler is null when the view is not attached, and then nothing
                // is removed.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
