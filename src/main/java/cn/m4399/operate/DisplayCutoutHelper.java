package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 刘海屏兼容工具类。
 */
public class DisplayCutoutHelper {
    /**
     * 将刘海屏的模式应用到 {@link Dialog} 对象。
     */
    public static void applyCutoutMode(Dialog dialog) {
        // Cutout modes exist only from API 28 (P); below that nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = dialog.getOwnerActivity();
            applyDisplayCutout(dialog.getWindow(), shouldExtendIntoCutout(activity));
        }
    }

    /**
     * 为全屏窗口设置刘海屏模式。
     */
    private static void applyDisplayCutout(Window window, boolean isPortrait) {
        // Only fullscreen-themed windows are changed; other windows keep the system cutout
        // handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null || !isFullscreenTheme(window)) {
            return;
        }

        // Lets the window extend into the display cutout area on the short edges.
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        // In portrait the content is laid out stable and fullscreen, otherwise those two flags are cleared.
        View contentView = window.getDecorView();
        // 0x500 is LAYOUT_STABLE (0x100) | LAYOUT_FULLSCREEN (0x400), so landscape clears exactly
        // the two flags portrait sets.
        contentView.setSystemUiVisibility(isPortrait
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : contentView.getSystemUiVisibility() & ~0x500);
    }

    /**
     * 获取 {@link Activity} 是否需要扩展到刘海区域。
     *
     * @return true: 需要扩展到刘海区域进行显示，false：不需要扩展
     */
    public static boolean shouldExtendIntoCutout(Activity activity) {
        // A dead activity counts as not extending, which results in the landscape branch.
        if (SystemChecks.isAlive(activity)) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean isInVerticalDirection = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
            // Natural rotation, or a portrait request even while rotated, counts as portrait.
            return isInVerticalDirection || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return false;
        }
    }

    /**
     * 判断输入的 Window 是不是全屏显示。
     *
     * @param window Window
     * @return true: Window 是全屏显示，false: Window 不是全屏显示
     */
    private static boolean isFullscreenTheme(Window window) {
        TypedValue value = new TypedValue();
        Context context = window.getContext();
        TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowFullscreen
        });
        attrs.getValue(0, value);

        // A theme lacking a boolean windowFullscreen value is treated as not fullscreen.
        if (value.type != TypedValue.TYPE_INT_BOOLEAN) {
            return false;
        } else {
            return value.data != 0;
        }
    }


    /**
     * 将刘海屏的模式应用到 {@link Activity} 对象。
     */
    public static void applyToActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyDisplayCutout(activity.getWindow(), shouldExtendIntoCutout(activity));
        }
    }
}
