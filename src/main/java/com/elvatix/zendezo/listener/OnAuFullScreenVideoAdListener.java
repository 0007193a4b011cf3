/*
 * Events of a full-screen video; onVideoAdComplete tells whether the viewer skipped it.
 */
package com.elvatix.zendezo.listener;

/**
 * Events of a full-screen video ad.
 */
public interface OnAuFullScreenVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdComplete(boolean skipped);

    void onAdVideoBarClick();

    void onVideoAdFailed(String msg);

    void onVideoAdShow();

    void onVideoAdClosed();
}
