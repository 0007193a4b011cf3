package zendezo.util;

import android.content.Context;

public class DisplayUtils {
    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // Read from the given context's resources, so the value follows that context's
        // configuration.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The screen's height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
