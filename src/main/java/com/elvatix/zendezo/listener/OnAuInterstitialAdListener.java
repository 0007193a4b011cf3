/*
 * The callbacks a listener gets through an interstitial ad's load, click and close.
 */
package com.elvatix.zendezo.listener;

/**
 * Events of an interstitial ad.
 */
public interface OnAuInterstitialAdListener {
    void onInterstitialLoaded();

    void onInterstitialLoadFailed(String msg);

    void onInterstitialClosed();

    void onInterstitialClicked();
}
