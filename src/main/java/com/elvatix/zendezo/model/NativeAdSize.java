package com.elvatix.zendezo.model;

/**
 * The size asked for a native ad's view, in pixels or as ViewGroup.LayoutParams constants.
 */
public class NativeAdSize {
    /**
     * Either may be ViewGroup.LayoutParams.MATCH_PARENT (-1) or WRAP_CONTENT (-2) instead of
     * pixels.
     */
    public final int width;
    public final int height;

    public NativeAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
