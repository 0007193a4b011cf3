/*
 * Shows HTML content, applying an immersive status bar to the host activity when the view is
 * created and resetting it on visibility changes. Both steps run only while useImmersiveStatusBar
 * returns true, which is the default here and can be overridden. makeWindowTranslucent clears the
 * window backgrounds and calls hidden Activity methods through reflection to convert the activity
 * to translucent. That conversion runs only on API 26.
 */
package app.operate.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.ui.HtmlFragment;
import cn.m4399.operate.ImmersiveHelper;

import java.lang.reflect.Method;

public class TranslucentBaseFragment extends HtmlFragment {

    @Override
    public void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);

        if (useImmersiveStatusBar()) {
            ImmersiveHelper.resetActivity(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (useImmersiveStatusBar()) {
            ImmersiveHelper.applyToActivity(getActivity());
        }
    }

    /**
     * Make activity translucent.
     *
     * @param activity the activity to be transparent
     */
    protected void makeWindowTranslucent(Activity activity) {
        // only applied on Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Every other API level returns with the window left unchanged.
            return;
        }
        try {
            // to make it transparent
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The transparent backgrounds are set before the reflective calls, so they stay in
            // place even if conversion fails.
            activity.getWindow().getDecorView().setBackground(null);
            // convert the activity to translucent through hidden Activity methods
            Method method = Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);
            // The activity's current options are passed back into convertToTranslucent below.
            Object options = method.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> cls = null;
            for (Class<?> clazz : classes) {
                // Keeps the last nested Activity class whose simple name contains
                // TranslucentConversionListener, to use as the parameter type for the lookup.
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    cls = clazz;
                }
            }

            method = Activity.class.getDeclaredMethod(
                    "convertToTranslucent",
                    cls,
                    ActivityOptions.class);
            method.setAccessible(true);
            // A null listener means no callback is requested when the conversion finishes.
            method.invoke(activity, null, options);
        } catch (Throwable e) {
            // Any reflection failure is caught here and only printed, so callers never see an
            // exception.
            e.printStackTrace();
        }
    }

    /**
     * Subclasses return false to skip both applying and resetting the immersive status bar.
     */
    protected boolean useImmersiveStatusBar() {
        return true;
    }
}
