package com.elvatix.zendezo.listener;

import android.view.View;

/**
 * Events of a banner ad; onBannerLoaded hands over the banner's view.
 */
public interface OnAuBannerAdListener {
    /**
     * The view is handed over for the caller to place.
     */
    void onBannerLoaded(View view);

    void onBannerFailed(String error);

    void onBannerClosed();

    void onBannerClicked();
}
