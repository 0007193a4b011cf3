package com.elvatix.zendezo.listener;

/**
 * Events of a reward video ad. onVideoAdComplete is the reward.
 */
public interface OnAuRewardVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String msg);

    /**
     * This is the reward; ZendeZoRewardVideo leaves isReady as it is here.
     */
    void onVideoAdComplete();

    void onVideoAdClosed();

    void onVideoAdClicked();
}
