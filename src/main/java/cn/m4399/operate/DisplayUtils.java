/*
 * Converts dp to px and px to sp with the display metrics from ResUtils.
 */
package cn.m4399.operate;

import android.util.TypedValue;

public class DisplayUtils {

    static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ResUtils.getResources().getDisplayMetrics());
    }

    /**
     * Adding 0.5 before the cast rounds positive results; e.g. 31 px at scaledDensity 2 gives 15.5
     * + 0.5 = 16 sp.
     */
    public static int pxToSp(float px) {
        return (int) (px / ResUtils.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

}
