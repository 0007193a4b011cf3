/*
 * Stand-in for the Pangle (Toutiao) ad SDK (not rebuilt): only the members the reward video
 * adapter calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen dialog; see PlaceholderAd.
 */
package com.bytedance.sdk.openadsdk;

import placeholder.PlaceholderAd;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    /**
     * This stub always loads and never calls onError, unlike Pangle, which reports load failures
     * there.
     */
    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                TTRewardVideoAd ad = new TTRewardVideoAd();
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }
}
