/*
 * Shows the startup ads queued in StartupAd.adItems one at a time, always taking the head of the
 * list. A .gif file is drawn in the WebView through generated HTML, a .png comes from the bitmap
 * cache, and any other item is skipped. Closing the dialog, an unusable item, or losing focus
 * after a tap removes the head and shows the next item; once the last item is gone the dialog
 * dismisses. A tap opens the item's target through ActionRouter, and each action reports a click
 * event with the item's id.
 */
package cn.m4399.operate;

import ui.BaseWebDialog;
import app.ui.BaseDialog.DialogBuilder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONObject;

class SpecialShapedDialog extends BaseWebDialog {
    private boolean dismissOnFocusLost;

    public SpecialShapedDialog(Activity context, String url,
                               int pageType, DialogBuilder builder) {
        super(context, url, pageType, builder);
        super.setOwnerActivity(context);
    }

    @Override
    protected void initView() {
        super.initView();
        // Expects adItems to hold at least one entry when the view is built.
        showContent(StartupAd.adItems.get(0).localImagePath);
    }

    /**
     * Wraps the image URL in a page whose img fills the viewport; the URL is inserted into the
     * markup as is.
     */
    private String buildHtml(String url) {
        return "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title>"
                + "</head>"
                + "<body>"
                + "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>"
                + "</body>"
                + "</html>";
    }

    private void showContent(String content) {
        if (TextUtils.isEmpty(content)) return;
        int id;
        // A gif must also exist and be non-empty. One that fails these checks does not end in
        // "png" either, so it reaches the else branch and is skipped.
        if (content.endsWith("gif")
                && new File(content).exists()
                && new File(content).length() > 0) {
            webContainer.setVisibility(View.VISIBLE);
            webContainer.prepare();
            webContainer.findViewById(ResUtils.id("m4399_smooth_progress_bar"))
                    .setVisibility(View.GONE);

            ((WebView) webContainer.findViewById(ResUtils.id("m4399_native_webview")))
                    .loadDataWithBaseURL(null, buildHtml("file://" + content), null, null, null);
            findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic"))
                    .setVisibility(View.GONE);

            id = ResUtils.id("m4399_native_webview");
        } else if (content.endsWith("png")) {
            // A png missing from the cache is skipped without showing anything.
            if (StartupAd.fileCache.getCachedBitmap(content) == null) {
                showNextOrDismiss();
                return;
            }

            webContainer.setVisibility(View.GONE);
            findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic"))
                    .setVisibility(View.VISIBLE);

            ((ImageView) findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic"))).setImageBitmap(
                    StartupAd.fileCache.getCachedBitmap(content));
            id = ResUtils.id("m4399_ope_special_shaped_iv_pic");
        } else {
            showNextOrDismiss();
            return;
        }
        // id names the view now showing the image, so the touch listener is attached to that view.
        bindActions(id);
    }

    @Override
    public void jsCallback(String url, String params) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && dismissOnFocusLost) {
            showNextOrDismiss();
        }
    }

    private void bindActions(int id) {
        setViewVisible(ResUtils.id("m4399_ope_special_shaped_iv_close"), true);
        setViewClickListener(ResUtils.id("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent(71);
                showNextOrDismiss();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on ACTION_DOWN only. Returning false lets the view keep receiving the rest
                // of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An empty queue has nothing to launch, so the dialog just dismisses.
                    if (StartupAd.adItems.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }

                    ActionRouter.ActionInfo info = new ActionRouter.ActionInfo();
                    info.parse(StartupAd.adItems.get(0).enterParams);
                    ActionRouter.launch(getOwnerActivity(), info);
                    // Reports 69 or 70 depending on whether the game center is installed; the
                    // close button reports 71.
                    if (SystemChecks.isGameCenterInstalled()) {
                        reportEvent(69);
                    } else {
                        reportEvent(70);
                    }

                    // Move on once the launched page takes the window focus.
                    dismissOnFocusLost = true;
                }
                return false;
            }
        });
    }

    /**
     * Resets the focus flag so that an earlier tap does not advance the new item. The head is
     * removed only when another item follows; otherwise the whole list is cleared and dismissal is
     * posted.
     */
    private void showNextOrDismiss() {
        dismissOnFocusLost = false;

        final int size = StartupAd.adItems.size();
        if (size > 1) {
            // show next.
            StartupAd.adItems.remove(0);

            showContent(StartupAd.adItems.get(0).localImagePath);
        } else {
            StartupAd.adItems.clear();

            // Dismiss on a later turn of the main looper.
            final Handler delayHandler = new Handler(Looper.getMainLooper());
            // Posting to the main looper runs dismiss after the current callback, such as onTouch
            // or onWindowFocusChanged, has returned.
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * Reads the head item's id. If the list is empty, get throws, the exception is caught and
     * printed, and the event is sent with "{}".
     */
    private void reportEvent(int resId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", StartupAd.adItems.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClickEventReporter.reportClickEvent(resId, jsonObject.toString());
    }
}
