/*
 * Converts dp to pixels with a context's display density, and gives the screen size in dp from the
 * system display metrics, so no context is needed for it.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.res.Resources;

public class UIUtils {
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidthDp() {
        android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Pixels are divided by density, e.g. 1080 px at density 3.0 gives 360 dp.
        return dm.widthPixels / dm.density;
    }

    public static float getScreenHeightDp() {
        android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
