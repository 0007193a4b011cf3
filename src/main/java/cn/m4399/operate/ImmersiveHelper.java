/*
 * Pushes window content below the status bar or display cutout on notched screens. The detector is
 * created once at class load, and only on Android P or later; otherwise it stays null. Three
 * switches decide whether anything is applied: enabled is set through setEnabled,
 * DisplayCutoutDetector.hasCutout comes from the detector side, and the remote switch comes from
 * the session provider. refreshBarHeight measures the cutout and stores remoteBarHeight, which
 * applyToActivity and applyToDialog then check before they offset known title-bar views.
 */
package cn.m4399.operate;

import result.Result;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.DeviceManager;

public class ImmersiveHelper {
    private static final DisplayCutoutDetector statusBarHelper;
    private static boolean enabled;
    private static int remoteBarHeight = 0;
    private static int statusBarHeight = 0;

    static {
        statusBarHelper = createHelper();
    }

    /**
     * Caches the system status_bar_height dimension in a static field. A result of 0 is not
     * cached, so the lookup runs again on the next call.
     */
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        Resources res = context.getResources();
        return statusBarHeight = res.getDimensionPixelSize(res.getIdentifier(
                "status_bar_height", "dimen", "android"));
    }

    public static void applyToActivity(Activity activity) {
        if (DisplayCutoutHelper.shouldExtendIntoCutout(activity)) {
            applyImmersiveLayout(activity.getWindow());
        }
    }

    /**
     * Without a detector the callback still receives a success result that carries 0.
     */
    private void fetchBarHeight(Activity ctx, final ResultCallback5<Integer> callback) {
        if (statusBarHelper != null) {
            statusBarHelper.measureCutout(ctx, callback, true);
        } else {
            callback.onResult(new Result<>(Result.SUCCESS, 0));
        }
    }

    public static void applyToDialog(Dialog dialog) {
        if (DisplayCutoutHelper.shouldExtendIntoCutout(dialog.getOwnerActivity())) {
            applyImmersiveLayout(dialog.getWindow());
        }
    }

    /**
     * Linear and relative layouts get a top margin equal to the status bar height. A frame layout
     * instead grows to 56dp plus that height and takes the height as top padding; for example, if
     * 56dp converts to 168px and the bar is 72px, the height becomes 240px. Any other layout type
     * is left unchanged.
     */
    private static void applyOffset(View titleBar, Window window) {
        if (titleBar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) titleBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            titleBar.setLayoutParams(params);
        } else if (titleBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = ResUtils.dpToPx(56) + getStatusBarHeight(window.getContext());
            titleBar.setLayoutParams(params);
            titleBar.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (titleBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            titleBar.setLayoutParams(params);
        }
    }

    /**
     * Returns early unless either enabled is set and a cutout was found, or shouldApply holds and
     * a remote height was fetched. It first looks for the navigation bar view; only when that view
     * is absent are the webview parent and its error view offset.
     */
    private static void applyImmersiveLayout(Window window) {
        if ((!enabled || !DisplayCutoutDetector.hasCutout)
                && (!shouldApply() || remoteBarHeight == 0)) {
            return;
        }
        View contentView = window.findViewById(android.R.id.content);
        View v = contentView.findViewById(ResUtils.getViewId("m4399_navigation_bar"));
        if (v != null) {
            applyOffset(v, window);
        } else {
            View titleBar =
                    contentView.findViewById(ResUtils.getViewId("m4399_webview_parent"));
            View errTitle = contentView.findViewById(
                    ResUtils.getViewId("m4399_webview_stub_error_view"));
            if (titleBar != null) {
                applyOffset(titleBar, window);
            }
            if (errTitle != null) {
                applyOffset(errTitle, window);
            }
        }
    }

    public static void adjustLayoutParams(WindowManager.LayoutParams attrs) {
        if (shouldApply()) {
            statusBarHelper.applyCutoutMode(attrs);
        }
    }

    public static void setEnabled(boolean enabled) {
        ImmersiveHelper.enabled = enabled;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private void loadBarHeight(Activity act) {
        if (statusBarHelper != null) {
            statusBarHelper.measureCutout(act, null, false);
        }
    }

    /**
     * Reports only the cutout flag; the enabled switch is not consulted.
     */
    public static boolean isHelperEnabled() {
        return DisplayCutoutDetector.hasCutout;
    }

    /**
     * Does nothing unless the current activity exists and is not finishing. With the remote switch
     * on, remoteBarHeight is replaced only by a successful result; otherwise the detector measures
     * without a callback. The navigation bar state is initialised in both cases.
     */
    public void refreshBarHeight() {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (SystemChecks.isAlive(activity)) {
            if (isRemoteEnabled()) {
                fetchBarHeight(activity, new ResultCallback5<Integer>() {
                    @Override
                    public void onResult(Result<Integer> result) {
                        if (result.isSuccess()) {
                            remoteBarHeight = result.getData();
                        }
                    }
                });
            } else {
                loadBarHeight(activity);
            }
            NavigationBarUtil.initNavBarState(activity);
        }
    }

    public static void resetActivity(Activity activity) {
        if (shouldApply()) {
            statusBarHelper.applyFullscreen(activity);
        }
    }

    private static DisplayCutoutDetector createHelper() {
        return isSdkSupported() ? new DisplayCutoutDetector() : null;
    }

    /**
     * Because && binds before ||, this reads as (enabled and cutout) or (detector present and
     * remote switch on).
     */
    private static boolean shouldApply() {
        return enabled && DisplayCutoutDetector.hasCutout
                || (statusBarHelper != null && isRemoteEnabled());
    }

    public static int getRemoteBarHeight() {
        return remoteBarHeight;
    }

    private static boolean isRemoteEnabled() {
        return SessionManager.getInstance().getProvider().isCompatNotch();
    }
}
