/*
 * Shows a progress dialog with the popup's content. When the popup's last value is nonzero, it
 * also runs a foreground timer that stops itself and reports SUCCESS to the callback once the
 * ticked total reaches that value. The timer starts from the constructor. dismiss waits 800 ms,
 * then stops any timer still running before the dialog closes. initViews sets the window dim from
 * the popup's transparency and hides the ANTI float trigger, and touch events are passed on to the
 * network switch.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.ImageAnimator;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import app.ui.ProgressDialog;
import floatball.AssistController;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ForegroundTimer;
import result.Result;

class AntiAuthDialog extends ProgressDialog {
    private final PopupConfig request;

    private ForegroundTimer progressCounter;
    private ImageView progressImage;
    private ForegroundTimer.AbsoluteConditionTask progressCallback;

    AntiAuthDialog(final Activity ctx, final PopupConfig params, final ResultCallback5<Void> cb) {
        super(ctx, params.content);
        this.request = params;
        this.startProgress(cb);
    }

    private void setDimAmount(final float dim) {
        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dim;
        window.setAttributes(lp);
    }

    private void startProgress(final ResultCallback5<Void> cb) {
        // A last value of 0 means there is no timed progress; a second call while a timer exists
        // does nothing.
        if (this.progressCounter != null || this.request.last == 0) {
            return;
        }

        this.progressCounter = new ForegroundTimer(1L);
        this.progressCallback = new ForegroundTimer.AbsoluteConditionTask(this.request.last) {
            @Override
            public void onTick(boolean isMainActivityForeground, long tickedTime, long tickedTotal, long remainTotal) {
                // Earlier ticks only wait.
                if (tickedTotal < threshold) {
                    return;
                }

                // Finish.
                stopProgress();
                // Do next.
                cb.onResult(Result.SUCCESS);
            }
        };

        this.progressCounter.addTickListener(this.progressCallback);
        this.progressCounter.startNow();
    }

    private void stopProgress() {
        // The fields are nulled afterwards, so a second call does nothing.
        if (this.progressCounter != null && this.progressCallback != null) {
            this.progressCounter.cancel();
            this.progressCounter.removeTickListener(this.progressCallback);

            this.progressCounter = null;
            this.progressCallback = null;
        }
    }

    @Override
    public void dismiss() {
        // The close is delayed 800 ms on a Handler bound to the calling thread's looper, and the
        // timer is stopped in the same run, just before the real dismiss.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopProgress();
                AntiAuthDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether gained or lost, and restarts the progress image's
        // animation in the progress theme color.
        final int theme = ResUtils.getColor(ResUtils.colorId("m4399_color_progress"));
        ImageAnimator.start(progressImage, theme, 0);
    }

    @Override
    protected void initViews() {
        this.progressImage = (ImageView) findViewById(ResUtils.viewId("m4399_id_iv_cpb"));
        // transparency becomes the window's dimAmount, on Android's scale from 0 (no dim) to 1
        // (fully dark).
        setDimAmount(this.request.transparency);
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.ANTI);
    }
}
