/*
 * Prepares the window the floating ball lives in and works out the screen area the ball may move
 * across. createLayoutParams picks flags and a window type by context and API level. getScreenSize
 * starts from the display size and, by API level, orientation, bar heights and brand, either swaps
 * in the real display size or adds or removes status-bar and navigation-bar space. isTallScreen
 * serves the branch for API levels below P.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.NavigationBarUtil;
import cn.m4399.operate.SessionManager;

public class WindowHelper {

    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Not focusable and not touch-modal, so keys go to the app below and touches outside the
        // ball reach the windows behind. No-limits lets the window extend past the screen, and
        // outside touches are still reported.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (NavigationBarUtil.checkNavigationBar()) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }
        // Without an activity, the window needs an overlay type: APPLICATION_OVERLAY from O, PHONE
        // on N_MR1, PHONE for one brand and TOAST for others from KITKAT through N, and PHONE
        // before KITKAT.
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } else {
                    if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    }
                }
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            // For common windows.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y offsets from the screen's top-left corner, matching the
        // coordinates that moveTo writes.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Give each window a unique title.
        layoutParams.setTitle("GameAssistWindow:" + System.currentTimeMillis());
        ImmersiveHelper.adjustLayoutParams(layoutParams);
        return layoutParams;
    }
    public static Pair<Integer, Integer> getScreenSize(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The starting point is the default display size, which can leave out system bars.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        boolean isPort = SessionManager.getInstance().getProvider().isPortrait();

        int statusBar = ImmersiveHelper.getStatusBarHeight(context);
        boolean hasSoftBar = NavigationBarUtil.checkNavigationBar();

        String brand = Build.BRAND;
        if (BuildInfo.sdkInt >= Build.VERSION_CODES.P) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            int realWidth = point.x;
            int realHeight = point.y;

            // Counts as immersive when the real size exceeds the reported size along the long axis
            // by more than the status bar; e.g. in portrait, a real height of 2340 against 2160
            // with an 80 px bar gives 180 > 80.
            boolean isNextImmersive =
                    isPort ? realHeight - screenHeight > statusBar : realWidth - screenWidth > statusBar;
            if (isNextImmersive && "ZTE".equals(brand)) {
                isNextImmersive = NavigationBarUtil.hasNavigationBar;
            }
            // The real size is used when there is a remote bar, when immersive with a soft bar,
            // or, for one brand, when not immersive. Without a remote bar, the status bar is then
            // taken off except on two brands, so the example above gives 2340 − 80 = 2260.
            if (ImmersiveHelper.getRemoteBarHeight() != 0
                    || (isNextImmersive && hasSoftBar || (!isNextImmersive && "ZTE".equals(brand)))) {
                screenHeight = realHeight;
                screenWidth = realWidth;
                if (ImmersiveHelper.getRemoteBarHeight() == 0 && !"blackshark".equals(brand) && !"HONOR".equals(brand)) {
                    if (isPort) {
                        screenHeight -= statusBar;
                    } else {
                        screenWidth -= statusBar;
                    }
                }
            }
            // With a remote bar, in immersive mode and with no soft bar, the navigation-bar offset
            // is removed along the long axis.
            if (ImmersiveHelper.getRemoteBarHeight() != 0 && isNextImmersive && !hasSoftBar) {
                int barOffset = NavigationBarUtil.getNavBarOffset(true, context);
                if (isPort) {
                    screenHeight -= barOffset;
                } else {
                    screenWidth -= barOffset;
                }
            }
        }

        // Below P, tall screens lose the status bar and gain the navigation-bar offset when a soft
        // bar exists; for one brand without a navigation bar, twice the status bar is added
        // instead.
        if (BuildInfo.sdkInt < Build.VERSION_CODES.P) {
            if (isTallScreen(context)) {
                int offset = hasSoftBar ? NavigationBarUtil.getNavBarOffset(true, context) : 0;
                if (isPort) {
                    screenHeight = screenHeight - statusBar + offset;
                } else {
                    screenWidth = screenWidth - statusBar + offset;
                }
            } else if ("ZTE".equals(brand) && !NavigationBarUtil.hasNavigationBar) {
                if (isPort) {
                    screenHeight = screenHeight + (statusBar * 2);
                } else {
                    screenWidth = screenWidth + (statusBar * 2);
                }
            }
        }

        return new Pair<>(screenWidth, screenHeight);
    }

    /**
     * Compares the long side with the short side of the real display size, whatever the
     * orientation: 2340 / 1080 ≈ 2.17 counts as tall, while 1920 / 1080 ≈ 1.78 does not. Below
     * LOLLIPOP, or with no WindowManager, the result is false.
     */
    private static boolean isTallScreen(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            float width;
            float height;
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }
            if (height / width >= 1.97f) {
                return true;
            }
        }
        return false;
    }
}
