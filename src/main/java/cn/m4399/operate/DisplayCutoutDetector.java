/*
 * Detects a display cutout. It shows an invisible full-screen dialog laid out into the short-edge
 * cutout area and reads that dialog's root window insets once the view is attached. The result is
 * stored in the static hasCutout, and when reporting is requested the cutout size is passed to a
 * callback. A one-second main-looper timer dismisses the dialog if the posted read has not
 * finished by then. The window cutout APIs require API level 28.
 */
package cn.m4399.operate;

import app.ui.BaseDialog;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import result.Result;

@TargetApi(28)
class DisplayCutoutDetector {
    /**
     * Whether the device has a display cutout.
     */
    static boolean hasCutout;

    /**
     * Shows a transparent dialog and reads the display cutout from its window insets.
     */
    void measureCutout(Activity activity, final ResultCallback5<Integer> callback, final boolean report) {
        // The dialog is already shown when it is returned, so the decor view is being attached and
        // the posted read can see real insets.
        final BaseDialog stickyDialog = createHiddenDialog(activity);
        View decorView = stickyDialog.getWindow().getDecorView();
        final AtomicBoolean finished = new AtomicBoolean(false);
        if (decorView != null) {
            // Posting defers the read until the view has been attached; before that,
            // getRootWindowInsets can return null.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    // With null insets, hasCutout keeps its previous value and the callback is
                    // never called.
                    if (windowInsets != null) {
                        hasCutout = windowInsets.getDisplayCutout() != null;
                        if (report) {
                            reportCutoutWidth(windowInsets.getDisplayCutout(), callback);
                        }
                    }
                    stickyDialog.dismiss();
                    finished.set(true);
                }
            });
        }
        // Just make sure the dialog will be dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The finished flag keeps the timer from dismissing a dialog that the insets read
                // has already closed.
                if (!finished.get()) {
                    stickyDialog.dismiss();
                }
            }
        }, 1000L);
    }

    void applyFullscreen(Activity activity) {
        DisplayCutoutHelper.applyToActivity(activity);
    }

    /**
     * Render content on the cutout.
     */
    void applyCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = getLayoutMode();
    }

    private int getLayoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    private BaseDialog createHiddenDialog(Activity activity) {
        BaseDialog dialog = new BaseDialog(
            activity,
            new BaseDialog.DialogBuilder()
                .setWidth(-1)
                .setTheme(ResUtils.styleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setContentLayout(ResUtils.layoutId("m4399_ope_support_dialog_confirm_message"))) {
            @Override
            protected void initContent() {
            }

            @Override
            protected void initButtons() {
            }
        };

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.alpha = 0.0F; // Make the dialog transparent
        // Uses the same mode as applyCutoutMode, so the window extends into the cutout and its
        // insets report it.
        lp.layoutInDisplayCutoutMode = getLayoutMode();
        dialog.getWindow().setAttributes(lp);

        dialog.show();
        return dialog;
    }

    /**
     * Report width of cutout if it exists on the device.
     */
    private void reportCutoutWidth(DisplayCutout displayCutout, ResultCallback5<Integer> resultCallback) {
        int height = 0;
        Result<Integer> result;

        // A missing cutout yields FAILURE with 0. A cutout with no bounding rects yields SUCCESS
        // with 0.
        if (displayCutout != null) {
            List<Rect> rects = displayCutout.getBoundingRects();
            // Only the first rect is measured. Its horizontal extent is used in landscape and its
            // vertical extent otherwise; for a rect with left 0, right 80, top 0 and bottom 120,
            // landscape gives 80 and portrait gives 120.
            if (rects.size() > 0) {
                if (SessionManager.getInstance().getProvider().isLandscape()) {
                    height = rects.get(0).right - rects.get(0).left;
                } else {
                    height = rects.get(0).bottom - rects.get(0).top;
                }
            }
            result = new Result<>(Result.SUCCESS, height);
        } else {
            result = new Result<>(Result.FAILURE, height);
        }
        resultCallback.onResult(result);
    }

}
