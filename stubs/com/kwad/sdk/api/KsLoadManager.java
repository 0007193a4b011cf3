/*
 * Stand-in for the Kuaishou ad SDK (not rebuilt): only the members the reward video adapter calls.
 * A request is answered with one placeholder reward video that plays for PlaceholderAd.PLAY_MS in
 * a full-screen dialog and can be shown once; see PlaceholderAd.
 */
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

import placeholder.PlaceholderAd;

public class KsLoadManager {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoResult(List<KsRewardVideoAd> list);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> list);
    }

    public void loadRewardVideoAd(KsScene scene, final RewardVideoAdListener listener) {
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                List<KsRewardVideoAd> list = Collections.singletonList(new KsRewardVideoAd());
                listener.onRewardVideoResult(list);
                listener.onRewardVideoAdLoad(list);
            }
        });
    }
}
