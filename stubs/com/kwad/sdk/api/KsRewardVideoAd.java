/*
 * Stand-in for the Kuaishou ad SDK (not rebuilt): only the members the reward video adapter calls.
 * A request is answered with one placeholder reward video that plays for PlaceholderAd.PLAY_MS in
 * a full-screen dialog and can be shown once; see PlaceholderAd.
 */
package com.kwad.sdk.api;

import android.app.Activity;

import placeholder.PlaceholderAd;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onVideoSkipToEnd(long playDuration);

        void onRewardVerify();

        void onExtraRewardVerify(int rewardType);

        void onRewardStepVerify(int taskType, int taskStatus);
    }

    private RewardAdInteractionListener listener;
    private boolean shown;

    public boolean isAdEnable() {
        return !shown;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The play config is not used. */
    public void showRewardVideoAd(Activity activity, Object config) {
        shown = true;
        final RewardAdInteractionListener l = listener;
        PlaceholderAd.play(activity, "Reward video", PlaceholderAd.PLAY_MS, new Runnable() {
            @Override
            public void run() {
                l.onVideoPlayStart();
            }
        }, new Runnable() {
            @Override
            public void run() {
                l.onVideoPlayEnd();
                l.onRewardVerify();
            }
        }, new Runnable() {
            @Override
            public void run() {
                l.onAdClicked();
            }
        }, new Runnable() {
            @Override
            public void run() {
                l.onPageDismiss();
            }
        });
    }
}
