package com.elvatix.zendezo.listener;

import android.view.View;

/**
 * Events of a native ad; onNativeAdLoaded hands over the ad's view, onNativeAdExposure tells that
 * it was seen.
 */
public interface AuNativeAdListener {
    void onNativeAdLoaded(View view);

    void onNativeAdError(String msg);

    /**
     * This call is separate from loading; a loaded view is not counted as seen.
     */
    void onNativeAdExposure();

    void onNativeAdClicked();

    void onNativeAdClosed();
}
