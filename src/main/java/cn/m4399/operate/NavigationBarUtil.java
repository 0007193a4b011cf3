/*
 * Works out how many pixels a layout should leave for the bottom navigation bar. getNavBarOffset
 * combines three checks: whether the real display exceeds the usable area plus the status bar,
 * whether a brand-specific global setting marks the bar hidden, and the platform
 * navigation_bar_height dimension. hasNavBar allows that dimension only when a remote bar height
 * is set or the bar background view is visible. The static navBarStateChecked and hasNavigationBar
 * are filled by initNavBarState, which checkNavigationBar calls lazily with the current activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.DeviceManager;

public class NavigationBarUtil {
    /**
     * Set by initNavBarState to whether the activity's navigation bar height is above zero. It
     * stays false until that method runs.
     */
    public static boolean hasNavigationBar;

    // 窗口是否设置了隐藏导航栏的标志
    private static boolean navBarStateChecked = false;

    /**
     * Returns 0 when the bar takes no space (tested only when checkFullScreen is false) or when
     * the global setting marks it hidden; otherwise it returns the bar height. context must be an
     * Activity because of the casts. Example: checkFullScreen false, real height 2400, usable
     * 2200, status bar 80, setting 0: space exists, so the dimension value is returned.
     */
    public static int getNavBarOffset(boolean checkFullScreen, Context context) {
        if (!checkFullScreen && !hasNavBarSpace(context)) {
            return 0;
        }
        if (isNavBarHidden(context)) {
            return 0;
        }

        return getNavigationBarHeight((Activity) context);
    }

    /**
     * double check for navigation bar.
     */
    public static boolean checkNavigationBar() {
        // Once the hide flag reads true it is never reset, because initNavBarState rewrites it
        // only while it is false. Later calls then return true without touching the activity.
        if (!navBarStateChecked) {
            initNavBarState(DeviceManager.getInstance().getActivity());
        }
        return navBarStateChecked;
    }

    private static boolean hasNavBarSpace(Context context) {
        // Display.getRealSize exists only from API 17, so older devices count as having no bar
        // space.
        if (BuildInfo.sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int widthB = wm.getDefaultDisplay().getWidth();
        int heightB = wm.getDefaultDisplay().getHeight();

        Activity activity = (Activity) context;
        boolean verticalScreen;
        // Either the session provider reporting portrait or the activity requesting portrait
        // selects the height axis; every other case compares widths.
        if (SessionManager.getInstance().getProvider().isPortrait()
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            verticalScreen = true;
        } else {
            verticalScreen = false;
        }

        int barHeight = ImmersiveHelper.getStatusBarHeight(context);

        //获取屏幕的真是高度
        Point realSize = new Point();
        wm.getDefaultDisplay().getRealSize(realSize);
        int heightA = realSize.y;
        int widthA = realSize.x;

        // Example in portrait: real 2400, usable 2200, status bar 80 gives 2400 > 2280, true. With
        // usable 2320, 2400 > 2400 is false.
        return verticalScreen ? heightA > heightB + barHeight : widthA > widthB + barHeight;
    }

    /**
     * An empty or unmatched brand gets the same key as the first named brand.
     */
    private static String getNavBarSettingKey() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }

        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    public static void initNavBarState(Activity activity) {
        if (!navBarStateChecked) {
            Window win = activity.getWindow();
            View decor = win.getDecorView();
            // Flags from the decor view and from the window attributes are ORed, so the hide flag
            // counts when set in either place.
            int attrs = decor.getSystemUiVisibility()
                    | win.getAttributes().systemUiVisibility;
            navBarStateChecked = (attrs & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }

        // Recomputed on every call, even when the hide flag is already true.
        hasNavigationBar = getNavigationBarHeight(activity) > 0;
    }

    private static int getNavigationBarHeight(Activity activity) {
        int result = 0;

        if (hasNavBar(activity)) {
            int rid = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the dimension is not defined, which leaves the height
            // at 0.
            if (rid > 0) {
                // 获取NavigationBar的高度
                result = activity.getResources().getDimensionPixelSize(rid);
            }
        }
        return result;
    }

    private static boolean isNavBarHidden(Context context) {
        int hasNavigationBar = 0;

        // Below API 17 the setting is not read, so the bar counts as shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            hasNavigationBar = Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0);
        }

        return hasNavigationBar != 0;
    }

    private static boolean hasNavBar(Activity activity) {
        // A nonzero remote bar height counts as a bar without looking at any view.
        if (ImmersiveHelper.getRemoteBarHeight() != 0) {
            return true;
        }
        View navigationBarBackground = null;
        // navigationBarBackground is looked up only from API 21. Before that, or when the view is
        // absent, the stored hide flag decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationBarBackground = activity.findViewById(android.R.id.navigationBarBackground);
        }
        if (navigationBarBackground == null) {
            return navBarStateChecked;
        }

        int visible = navigationBarBackground.getVisibility();

        // Only a VISIBLE background counts as a bar.
        return visible != View.GONE && visible != View.INVISIBLE;
    }
}
