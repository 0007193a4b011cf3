/*
 * Hands out one UiOptions shared by the whole process. get ignores its context, so every caller
 * reads and changes the same options.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Holds the app's UiOptions.
 */
public class OptionsProvider {
    private static final OptionsProvider instance = new OptionsProvider();
    private final UiOptions options = new UiOptions();

    public static OptionsProvider get(Context context) {
        return instance;
    }

    public UiOptions getOptions() {
        return options;
    }
}
