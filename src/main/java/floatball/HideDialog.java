/*
 * Runs the dialog that offers to hide the floating assist. It holds two persisted check boxes, "no
 * reminder" and "hide on start game", and plays a GIF animation in an embedded WebView. Two static
 * flags are shared across the process: dialogShowing guards against a second dialog, and
 * assistHidden marks the assist as hidden. checkAndShow picks the path. Without a gravity sensor
 * it only shows a toast. When "no reminder" was saved it hides at once. Otherwise it opens the
 * dialog, whose buttons set the flags, update the network switch trigger and report click events.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebView;

class HideDialog extends ContentDialog {
    /**
     * Set in initView or through setLocked, and cleared by either button. Because it is static, it
     * is shared by every instance.
     */
    private static boolean dialogShowing;
    /**
     * Set by the positive button, by the no-reminder path in checkAndShow and by setHideOnStart.
     * Only the negative button or setHideOnStart(false) clears it.
     */
    private static boolean assistHidden;

    HideDialog(Activity a, BaseDialog.DialogBuilder b) {
        super(a, b.setContent(ResUtils.layoutId("m4399_ope_fab_hide_dialog_layout"))
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304")));
    }

    /**
     * The URL is concatenated into the markup as-is, and the image is stretched to fill the page.
     */
    private String buildHtml(String imageUrl) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width," +
                " initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + imageUrl + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    private static boolean isHideOnStartSaved() {
        return SharedPrefs.getBoolean("key_fab_hide_start_game", false);
    }

    static boolean isHideOnStartEnabled() {
        return isHideOnStartSaved();
    }

    /**
     * True only when both the in-memory flag and the saved preference are set. A new process
     * starts with the flag false.
     */
    static boolean isHideActive() {
        return assistHidden && isHideOnStartSaved();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-reads the preference whenever the dialog regains focus, so the box matches a value
        // changed while focus was elsewhere.
        if (hasFocus) ((CheckBox) findViewById(ResUtils.viewId("m4399_fab_hide_start_game")))
                .setChecked(isHideOnStartSaved());
    }

    private void loadAnimation() {
        AlWebView webView = findViewById(ResUtils.viewId("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        // The wrapper is prepared before its progress bar is hidden, and only then is the GIF page
        // loaded into the inner WebView.
        webView.prepare();
        webView.findViewById(ResUtils.viewId("m4399_smooth_progress_bar"))
                .setVisibility(View.GONE);

        WebView nativeWebView = webView.findViewById(ResUtils.viewId("m4399_native_webview"));
        String src = buildHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif");
        // The base URL, MIME type, encoding and history URL are all null; only the HTML string is
        // supplied.
        nativeWebView.loadDataWithBaseURL(null, src, null, null, null);
    }

    private static void showDialog(Context c) {
        // The context is cast to Activity, so a non-activity context fails here.
        new HideDialog((Activity) c, new BaseDialog.DialogBuilder()
                .setPositive(ResUtils.stringId("m4399_ope_fab_hide_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // Confirms hiding and reports event 158. Event 157 and the "next
                                // startup" toast follow only when hide-on-start is saved;
                                // otherwise the toast explains that flipping the device shows the
                                // assist again.
                                assistHidden = true;
                                dialogShowing = false;
                                DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.ASSIST_HIDE_DIALOG);
                                d.dismiss();
                                ClickEventReporter.reportEvent(158);
                                if (isHideOnStartSaved()) {
                                    UiHelper.showToast(ResUtils.stringId("m4399_ope_fab_hide_display_next_startup"));
                                    ClickEventReporter.reportEvent(157);
                                } else {
                                    UiHelper.showToast(ResUtils.stringId("m4399_ope_fab_hide_flip_device_redisplay"));
                                }
                                if (SharedPrefs.getBoolean("key_FAB_REMINDER",
                                        false)) {
                                    // Event 160 is reported by both buttons whenever the
                                    // no-reminder box ended up checked.
                                    ClickEventReporter.reportEvent(160);
                                }
                            }
                        })
                .setNegative(ResUtils.stringId("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // Cancels: the assist stays shown, the trigger is dismissed rather
                                // than marked shown, and event 159 is reported.
                                assistHidden = false;
                                dialogShowing = false;
                                DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.ASSIST_HIDE_DIALOG);
                                d.dismiss();
                                ClickEventReporter.reportEvent(159);
                                if (SharedPrefs.getBoolean("key_FAB_REMINDER",
                                        false)) {
                                    ClickEventReporter.reportEvent(160);
                                }
                            }
                        })).show();
    }

    static void checkAndShow(Context c) {
        // With no gravity sensor, no dialog appears, and assistHidden is left unchanged.
        if (!GravityDetector.isAvailable()) {
            UiHelper.showToast(ResUtils.stringId("m4399_ope_fab_hide_display_next_startup"));
            DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.ASSIST_HIDE_DIALOG);
        } else if (SharedPrefs.getBoolean("key_FAB_REMINDER", false)) {
            // The user already chose not to be reminded, so the assist is hidden directly with a
            // toast.
            assistHidden = true;
            DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.ASSIST_HIDE_DIALOG);
            UiHelper.showToast(isHideOnStartSaved() ? ResUtils.stringId("m4399_ope_fab_hide_display_next_startup") :
                    ResUtils.stringId("m4399_ope_fab_hide_flip_device_redisplay"));
        } else {
            // Skips opening a second dialog while one is showing or while the lock is set.
            if (dialogShowing) return;
            showDialog(c);
        }
    }

    /** Locked while the hide dialog is open, or while the assist asks for no dialog. */
    static void setLocked(boolean locked) {
        dialogShowing = locked;
    }

    static boolean isLocked() {
        return dialogShowing;
    }

    static void setHideOnStart(boolean hide) {
        assistHidden = hide;
        // The in-memory flag and the preference are written together, so isHideActive follows the
        // new value immediately.
        SharedPrefs.saveBoolean("key_fab_hide_start_game", hide);
        DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.CENTER_SET_HIDE);
    }

    @Override
    protected void initView() {
        // The flag is set when the content view is built, which is before the dialog can receive
        // any button click.
        dialogShowing = true;
        ClickEventReporter.reportEvent(156);

        // Resets the scroll to the top 100 ms later on the main thread, after the content has had
        // a chance to lay out.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView root = findViewById(ResUtils.viewId("m4399_ope_id_fab_hide_dialog_scroll"));
                root.scrollTo(0, 0);
            }
        }, 100);

        CheckBox noRemind = findViewById(ResUtils.viewId("m4399_fab_hide_no_reminder"));
        noRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton c, boolean e) {
                // The choice is saved as soon as the box toggles, whichever button closes the
                // dialog.
                SharedPrefs.saveBoolean("key_FAB_REMINDER", e);
            }
        });

        CheckBox hideOnStart = findViewById(ResUtils.viewId(
                "m4399_fab_hide_start_game"));
        hideOnStart.setChecked(isHideOnStartSaved());
        hideOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton c, boolean e) {
                SharedPrefs.saveBoolean("key_fab_hide_start_game", e);
            }
        });

        loadAnimation();
    }
}
