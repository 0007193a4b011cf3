/*
 * A web dialog base for user-center panels. Two constructors give a full-screen panel, and the
 * third gives a side or bottom panel with a pay theme that can be translucent. show styles the
 * window, lays it out and registers a receiver and, on API 17 and later, a display listener that
 * lays the panel out again; dismiss unregisters both. setupViews readies the web view, its native
 * JS bridge, progress reporting and a spinner. Subclasses pass script answers to handleResponse so
 * that a timeout shows the error view.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ImageAnimator;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.support.component.webview.AlWebView;

import result.Result;
import app.ui.BaseDialog;
import ui.BaseWebDialog;

public class ViceDialog extends BaseWebDialog {
    /**
     * True for the first two constructors and false for the third. It decides whether the window
     * gets the panel style and whether a tap outside the panel closes it.
     */
    private final boolean fullScreen;
    /**
     * These are set only in show. dismiss unregisters whatever they hold at that moment.
     */
    private BroadcastReceiver receiver;
    private ViewUtils.DisplayListener displayListener;
    /**
     * Passed to applyLayout on every layout, both at show and on display changes.
     */
    private final boolean adjustLayout;

    public ViceDialog(Activity activity, String url, BaseDialog.DialogBuilder builder,
            boolean adjustLayout) {
        // The layout, width, cancelable flag, theme and animation set here replace any the caller
        // put on the builder. Other builder settings are kept.
        super(activity, url, 0, builder
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(-1)
                .setCancelable(true)
                .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                .setAnimation(0)
        );
        setOwnerActivity(activity);
        this.adjustLayout = adjustLayout;
        this.fullScreen = true;
    }

    public ViceDialog(Activity activity, String url, boolean adjustLayout) {
        super(activity, url, 2, new BaseDialog.DialogBuilder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(-1)
                .setCancelable(true)
                .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                .setAnimation(0)
        );
        setOwnerActivity(activity);
        this.adjustLayout = adjustLayout;
        this.fullScreen = true;
    }

    /**
     * The translucent flag picks between two pay themes. This is the only constructor with a panel
     * animation and the only one that is not full screen.
     */
    public ViceDialog(Activity activity, String url, boolean adjustLayout, int gravity,
            boolean translucent) {
        super(activity, url, gravity, new BaseDialog.DialogBuilder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(-1)
                .setCancelable(true)
                .setTheme(translucent
                        ? ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                        : ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                .setAnimation(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        setOwnerActivity(activity);
        this.adjustLayout = adjustLayout;
        this.fullScreen = false;

        // The pay-dialog flag is set when the dialog is constructed, before show is called.
        ViewUtils.setPayDialogShown(true);
    }

    @Override public void dismiss() {
        // The dialog is dismissed first; after that both registrations from show are undone on the
        // owner activity.
        super.dismiss();
        ViewUtils.unregisterReceiver(getOwnerActivity(), receiver);
        ViewUtils.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift on a non-full-screen panel is checked. Every event still goes on to
        // super.
        if (!fullScreen && event.getAction() == MotionEvent.ACTION_UP) {
            // A tap outside the panel area closes the user center
            boolean shallDismiss = false;
            // In portrait, a tap above heightPadding closes the panel: with 300 there, y=120
            // closes it and y=500 keeps it. In landscape, a tap to the right of viceWidth closes
            // it.
            if (SessionManager.getInstance().getProvider().isPortrait()) {
                shallDismiss = event.getY() < ViewUtils.getLayoutValue(getWindow(), "heightPadding");
            } else {
                shallDismiss =
                        event.getX() > ViewUtils.getLayoutValue(getWindow(), "viceWidth");
            }

            if (shallDismiss) {
                // The panel is closed through ViewUtils.close on the owner activity, not by
                // calling dismiss directly.
                ViewUtils.close(getOwnerActivity());
            }
        }
        return super.onTouchEvent(event);
    }

    @Override protected void setupViews() {
        super.setupViews();
        // The web view is initialised before the JS interface and chrome client are attached.
        webView.init();
        // The page's scripts see this bridge as opeNativeApi. Its result callback ignores every
        // result.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "",
                new ResultCallback5<Void>() {
                    @Override public void onResult(Result<Void> result) {
                    }
                }), "opeNativeApi");
        webView.setWebChromeClient(new ProgressClient(this, webView));

        View navBar = findViewById(ResUtils.getViewId("m4399_navigation_bar"));
        if (navBar != null) {
            // An empty listener makes the bar clickable, so the bar takes taps on it itself. They
            // do not fall through to the outside-tap check in onTouchEvent.
            navBar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                }
            });
        }
        ImageView cpbView = findViewById(ResUtils.getViewId("m4399_ope_id_iv_cpb"));
        ImageAnimator.start(cpbView, ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override public void show() {
        // super.show comes first, so the window exists before it is styled and laid out.
        super.show();
        Window window = getWindow();

        if (!fullScreen) {
            ViewUtils.applyWindowStyle(window);
        }

        ViewUtils.applyLayout(this, fullScreen, adjustLayout);
        // A new receiver is registered on each show and is kept in the field for dismiss to
        // remove.
        receiver = ViewUtils.registerReceiver(getOwnerActivity(), this, "vice");

        if (window != null) {
            // Because the mask equals the value, both layout flags are turned on and all other
            // window flags stay as they are.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Below API 17 no listener is registered, so only the layout from show applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new ViewUtils.DisplayListener() {
                @Override public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    // Any display change repeats the same layout call that show made, with the
                    // same two flags.
                    ViewUtils.applyLayout(ViceDialog.this, fullScreen, adjustLayout);
                }
            };
            ViewUtils.registerDisplayListener(getOwnerActivity(), displayListener);
        }
    }

    /**
     * The page's own verdict on its body, given back by a script after a load: "true" means the
     * page timed out, and the error view, whose tap reloads the page, takes its place.
     */
    protected void handleResponse(String data, final String url) {
        if ("true".equals(data)) {
            // onPageError is queued on the web view rather than run inside the script callback.
            webView.post(new Runnable() {
                @Override public void run() {
                    onPageError(url, "timeout");
                }
            });
        }
    }

    /**
     * Sends each page-load progress value to ViewUtils.updateProgress for the dialog it was built
     * with.
     */
    private static class ProgressClient extends AlWebView.ChromeClient {
        private final Dialog dialog;

        public ProgressClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override public void onProgressChanged(WebView view, int newProgress) {
            ViewUtils.updateProgress(dialog, newProgress);
        }
    }
}
