package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserCenterHelper;

/**
 * Window plumbing of the user center: its panel geometry, window styles, the display listener
 * that re-lays it out on rotation, and the registry of its open windows ("userCenter" for the
 * main panel, "vice" for a sub window), which the user center's close broadcast shuts.
 * <p>
 * Geometry, by key: width and height of the visible window; viceWidth, the panel's width (the
 * screen's short side); left, the width beside the panel; heightPadding, the gap above the
 * panel in portrait (3/16 of the height); top / right / bottom, the edges of the visible frame.
 */
public final class ViewUtils {
    /**
     * Keyed by the close receiver. Insertion order is kept, so closeAll closes windows in the
     * order they were registered.
     */
    private static final Map<BroadcastReceiver, Window> windows = new LinkedHashMap<>();
    private static boolean fullScreen;
    private static boolean payDialogShown;

    private ViewUtils() {
    }

    /** Re-runs a layout when the display changes; subclasses call super first. */
    public static class DisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    // ---- geometry ----

    public static int getWindowAttr(Window window, String key) {
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame is empty until the window is laid out, so the whole screen stands in
        // for it.
        if (frame.isEmpty()) {
            frame.set(0, 0, ResUtils.getScreenWidth(), ResUtils.getScreenHeight());
        }
        // The panel's width is the short side. In landscape, 2400 x 1080 gives viceWidth 1080 and
        // left 1320. In portrait, 1080 x 2400 gives heightPadding 2400 * 3 / 16 = 450.
        int viceWidth = Math.min(frame.width(), frame.height());
        switch (key) {
            case "width":
                return frame.width();
            case "height":
                return frame.height();
            case "viceWidth":
                return viceWidth;
            case "left":
                return frame.width() - viceWidth;
            case "heightPadding":
                return frame.height() * 3 / 16;
            case "top":
                return frame.top;
            case "right":
                return frame.right;
            case "bottom":
                return frame.bottom;
            // An unknown key gives 0.
            default:
                return 0;
        }
    }

    public static int getDimension(Window window, String key) {
        return getWindowAttr(window, key);
    }

    public static int getLayoutValue(Window window, String key) {
        return getWindowAttr(window, key);
    }

    public static int measureWidth(Window window, String key) {
        return getWindowAttr(window, key);
    }

    public static int getSystemInset(Window window, String key) {
        return getWindowAttr(window, key);
    }

    private static boolean portrait() {
        // A square screen counts as portrait.
        return ResUtils.getScreenHeight() >= ResUtils.getScreenWidth();
    }

    // ---- window styles ----

    /** A clear window over the whole screen. */
    public static void setupWindow(Window window) {
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void setupWindow(Dialog dialog) {
        setupWindow(dialog.getWindow());
    }

    public static void adjustWindow(Window window) {
        setupWindow(window);
    }

    public static void applyLayoutParams(Window window) {
        setupWindow(window);
    }

    /** Web pages with video need hardware acceleration. */
    public static void applyWindowFlags(Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /** The panel leaves the game behind it undimmed. */
    public static void applyWindowStyle(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Lays a sub window out: the whole screen, or the panel (beside the game in landscape, below
     * the gap in portrait); with adjustLayout the panel shrinks for the soft keyboard.
     */
    public static void applyLayout(Dialog dialog, boolean full, boolean adjustLayout) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The whole-screen setup comes first; a panel then overrides the size and gravity.
        setupWindow(window);
        if (!full) {
            if (portrait()) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        getWindowAttr(window, "height") - getWindowAttr(window, "heightPadding"));
                window.setGravity(Gravity.BOTTOM);
            } else {
                // The panel is as wide as the short side and sits at the start edge, leaving the
                // "left" width of the game visible beside it.
                window.setLayout(getWindowAttr(window, "viceWidth"), ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.START);
            }
        }
        if (adjustLayout) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /** Gives a page's host activity the panel's size. */
    public static void resizeWindow(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            // The choice follows the screen's shape, not the window's.
            if (portrait()) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        getWindowAttr(window, "height") - getWindowAttr(window, "heightPadding"));
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setLayout(getWindowAttr(window, "viceWidth"), ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.START);
            }
        }
    }

    public static void setFullScreen(boolean full) {
        fullScreen = full;
    }

    /** In full screen the game's status bar stays hidden while the user center is open. */
    public static void refreshStatusBar(Activity activity) {
        if (fullScreen && activity != null) {
            // The flag is set here and never cleared.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setPayDialogShown(boolean shown) {
        payDialogShown = shown;
    }

    /**
     * Shows or hides the dialog's loading placeholder (id m4399_ope_id_iv_cpb), not its window:
     * it shows while the page loads and goes once the page is ready or has failed.
     */
    public static void setVisibility(Dialog dialog, int visibility) {
        // A null dialog or a layout without the placeholder does nothing.
        View placeholder = dialog == null ? null : dialog.findViewById(ResUtils.id("m4399_ope_id_iv_cpb"));
        if (placeholder != null) {
            placeholder.setVisibility(visibility);
        }
    }

    public static void setDialogVisibility(Dialog dialog, int visibility) {
        setVisibility(dialog, visibility);
    }

    /** The sub window's spinner (id m4399_ope_id_iv_cpb) shows until the page has loaded. */
    public static void updateProgress(Dialog dialog, int progress) {
        // Unlike setVisibility, the dialog must not be null.
        View spinner = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_cpb"));
        if (spinner != null) {
            // Any progress below 100 shows the spinner; 100 or more hides it.
            spinner.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    // ---- display changes ----

    public static void registerDisplayListener(Activity activity, DisplayManager.DisplayListener listener) {
        if (activity != null && listener != null) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(listener, null);
        }
    }

    public static void addDisplayListener(Activity activity, DisplayManager.DisplayListener listener) {
        registerDisplayListener(activity, listener);
    }

    public static void unregisterDisplayListener(Activity activity, DisplayManager.DisplayListener listener) {
        if (activity != null && listener != null) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(listener);
        }
    }

    public static void removeDisplayListener(Activity activity, DisplayManager.DisplayListener listener) {
        unregisterDisplayListener(activity, listener);
    }

    // ---- the user center's windows ----

    /**
     * Registers an open window of the user center under a kind ("userCenter" or "vice"), and a
     * receiver of the close broadcast that closes it: the dialog, or with none the activity.
     */
    public static BroadcastReceiver registerReceiver(final Activity activity, final Dialog dialog, String kind) {
        if (activity == null) {
            return null;
        }
        final Window window = dialog != null ? dialog.getWindow() : activity.getWindow();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver drops its own registry entry before closing its window. It stays
                // registered with the activity until unregisterReceiver is called.
                windows.remove(this);
                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    activity.finish();
                }
            }
        };
        if (window != null) {
            // closeAll matches a kind against this tag, which replaces any earlier tag on the
            // decor view. A window that is null is not registered, so only the broadcast closes
            // it.
            window.getDecorView().setTag(kind);
            windows.put(receiver, window);
        }
        // The receiver is registered on the activity even when it closes a dialog, so it must be
        // unregistered through the same activity.
        activity.registerReceiver(receiver, UserCenterHelper.buildCloseFilter());
        return receiver;
    }

    public static BroadcastReceiver registerUserReceiver(Activity activity, Dialog dialog, String kind) {
        return registerReceiver(activity, dialog, kind);
    }

    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        windows.remove(receiver);
        if (activity != null && receiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // Catching it makes a second call harmless.
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already gone
            }
        }
    }

    public static void unregisterUserReceiver(Activity activity, BroadcastReceiver receiver) {
        unregisterReceiver(activity, receiver);
    }

    /** Closes the open windows of a kind, or all with a null kind, now. */
    private static void closeAll(String kind) {
        // Iterates over a copy because entries are removed inside the loop. Windows are closed
        // directly, without the broadcast, and their receivers stay registered.
        for (Map.Entry<BroadcastReceiver, Window> open : new ArrayList<>(windows.entrySet())) {
            Window window = open.getValue();
            if (kind == null || kind.equals(window.getDecorView().getTag())) {
                windows.remove(open.getKey());
                // A window's callback is the dialog or activity that owns it. A window owned by
                // anything else is only dropped from the registry.
                Window.Callback callback = window.getCallback();
                if (callback instanceof Dialog) {
                    ((Dialog) callback).dismiss();
                } else if (callback instanceof Activity) {
                    ((Activity) callback).finish();
                }
            }
        }
    }

    /** Closes the sub window; there is only one at a time. */
    public static void closeWindow(Activity activity) {
        closeAll("vice");
    }

    /** Closes the user center's main panel. */
    public static void hideWindow(Activity activity) {
        closeAll("userCenter");
    }

    /** Closes the whole user center. */
    public static void close(Activity activity) {
        // Every registered receiver closes its own window when the broadcast arrives. dismiss()
        // closes the registered windows at once instead.
        UserCenterHelper.sendClose(activity);
    }

    /** Closes every window of the user center now, ahead of the close broadcast. */
    public static void dismiss(Activity activity) {
        closeAll(null);
    }

    /** Finishes the activity and every activity below it in the task. */
    public static void finishAll(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
    }
}
