/*
 * Shows toasts and starts activities. Failures are caught and printed rather than thrown: a failed
 * start returns false, and a toast is skipped when there is no current context.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class UiHelper {

    public static void showToast(int resId) {
        if (AppContext.getCurrentContext() != null) {
            Toast.makeText(AppContext.getCurrentContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastText(CharSequence text) {
        // Empty or null text shows nothing, as does a missing current context.
        if (AppContext.getCurrentContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(AppContext.getCurrentContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            // The optional transition runs after the start; an exception here also returns false
            // even though the activity was already started.
            AppContext.CompatPicker compat = AppContext.getAnimState();
            if (compat != null) {
                activity.overridePendingTransition(compat.enterAnim, compat.exitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean startActivityNewTask(Intent intent) {
        try {
            // NEW_TASK is required when starting from a non-Activity context; a null current
            // context throws inside the try and yields false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getCurrentContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
