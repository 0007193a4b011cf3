package cn.m4399.operate;

import android.graphics.Color;

/**
 * How the terms web page looks: its navigation layout (-1 for the built-in bar), the language of
 * its default title (an index of ServiceTerms' arrays), the id name of a close view in that
 * layout, the system bar colour and whether the status bar is light.
 */
public class UiOptions {
    /**
     * -1 means the built-in bar is used; any other value is the id of a custom navigation layout.
     */
    int navigationLayoutId = -1;
    int termsIndex;
    /**
     * This only matters with a custom navigation layout.
     */
    String closeViewIdName;
    boolean domStorageEnabled = true;
    int barColor = Color.TRANSPARENT;
    /**
     * true asks for dark status-bar icons, for a light barColor.
     */
    boolean lightStatusBar;

    public int getNavigationLayoutId() {
        return navigationLayoutId;
    }

    public int getTermsIndex() {
        return termsIndex;
    }

    public String getCloseViewIdName() {
        return closeViewIdName;
    }

    public boolean isDomStorageEnabled() {
        return domStorageEnabled;
    }

    public int getBarColor() {
        return barColor;
    }

    public boolean isLightStatusBar() {
        return lightStatusBar;
    }
}
