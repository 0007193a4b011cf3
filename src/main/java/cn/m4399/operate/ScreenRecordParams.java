/*
 * Builds window layout parameters for an overlay at the top-left corner, sized to its content. The
 * overlay takes no focus and lets touches outside it pass to windows behind. Depending on the
 * device brand it adds extra flags, a Meizu extension object and a window title. It then passes
 * the result through ImmersiveHelper.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreenRecordParams {
    public static WindowManager.LayoutParams createRecorderParams() {
        WindowManager.LayoutParams sWindowParams = new WindowManager.LayoutParams();
        sWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS /* 不用考虑状态栏等 */
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        String brand = Build.BRAND;
        // Translucent navigation is added only on KitKat or later, and only for the blackshark
        // brand or a HUAWEI manufacturer; for HUAWEI the manufacturer is checked here, not the
        // brand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("blackshark".equals(brand) || "HUAWEI".equals(Build.MANUFACTURER)) {
                sWindowParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }
        sWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        sWindowParams.format = 1;
        sWindowParams.gravity = Gravity.START | Gravity.TOP;
        sWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        sWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // resolveTitle can also add flags or the Meizu extension, so it has to run before
        // ImmersiveHelper receives the params.
        sWindowParams.setTitle(resolveTitle(sWindowParams, brand));

        ImmersiveHelper.adjustLayoutParams(sWindowParams);

        return sWindowParams;
    }

    @SuppressLint("WrongConstant")
    private static String resolveTitle(WindowManager.LayoutParams sWindowParams, String brand) {
        String title;
        // The early return is needed because a switch on a null String throws
        // NullPointerException.
        if (brand == null) {
            return "";
        }
        // Brand matching is case-sensitive, which is why both Xiaomi and xiaomi are listed;
        // unlisted brands get an empty title and no extra flags.
        switch (brand) {
            case "Xiaomi":
            case "blackshark":
            case "xiaomi":
                sWindowParams.flags |= 0x1028;
                title = "com.miui.screenrecorder";
                break;
            case "HONOR":
            case "HUAWEI":
                title = "ScreenRecoderTimer";
                break;
            case "OPPO":
                title = "com.coloros.screenrecorder.FloatView";
                break;
            case "vivo":
                title = "screen_record_menu";
                break;
            case "Meizu":
                setMeizuFlags(sWindowParams, 8192);
                title = "SysScreenRecorder";
                break;
            default:
                title = "";
                break;
        }
        return title;
    }

    private static void setMeizuFlags(WindowManager.LayoutParams sWindowParams, int flags) {
        try {
            /** MEIZU workaround START */
            Class<?> layoutParamsExCls = Class.forName("android.view.MeizuLayoutParams");
            Field extFlagField = layoutParamsExCls.getDeclaredField("flags");
            extFlagField.setAccessible(true);
            Object extFlagObj = layoutParamsExCls.newInstance();
            extFlagField.setInt(extFlagObj, flags);
            Field extParamsExField = sWindowParams.getClass().getField("meizuParams");
            extParamsExField.set(sWindowParams, extFlagObj);
            /** MEIZU workaround END */
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
