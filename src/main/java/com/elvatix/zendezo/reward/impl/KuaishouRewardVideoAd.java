/*
 * Adapts the Kuaishou reward video SDK. Each request clears the held ad and asks the load manager
 * for ads for the numeric position id. It keeps the first ad returned and, when that ad is
 * enabled, attaches an interaction listener and reports it loaded. Interaction events are
 * forwarded to the shared proxy, finishing playback counts as the reward, and closing the page
 * posts a new request.
 */
package com.elvatix.zendezo.reward.impl;

import android.app.Activity;

import zendezo.util.FileLogger;
import cn.m4399.operate.UiHandler2;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.error.AdErrorMessages;

import java.util.List;

public class KuaishouRewardVideoAd extends BaseRewardVideoAd {
    private KsRewardVideoAd rewardVideoAd;

    private void requestAd() {
        FileLogger.logAll("KsRewardVideoAd", "load unityId = " + adPosition.positionId);

        //重新请求后设置为空
        rewardVideoAd = null;

        // The position id must parse as a long; a non-numeric id throws NumberFormatException
        // here.
        final KsScene scene = new KsScene.Builder(Long.parseLong(adPosition.positionId)).build();
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            public void onError(final int i, final String s) {
                listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", i, s));
            }

            public void onRewardVideoResult(List<KsRewardVideoAd> list) {

            }

            public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                // A null or empty result returns without any callback, so the caller hears neither
                // loaded nor failed.
                if (list == null || list.size() <= 0) {
                    return;
                }

                rewardVideoAd = list.get(0);
                bindAdInteraction();
            }

        });

    }

    private void bindAdInteraction() {
        // If the first ad is not enabled, no listener is attached and onVideoAdLoaded is not sent
        // for this request.
        boolean isAdEnable = rewardVideoAd != null && rewardVideoAd.isAdEnable();
        if (isAdEnable) {
            rewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                public void onPageDismiss() {
                    listener.onVideoAdClosed();
                    UiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            requestAd();
                        }
                    });
                }

                public void onVideoPlayError(int code, int extra) {
                    listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", code, String.valueOf(extra)));
                }

                // Reaching the end of playback is reported as completion; onRewardVerify is left
                // empty.
                public void onVideoPlayEnd() {
                    listener.onVideoAdComplete();
                }

                public void onVideoPlayStart() {
                    listener.onVideoAdShow();
                }

                public void onVideoSkipToEnd(long playDuration) {
                }

                public void onRewardVerify() {

                }

                public void onExtraRewardVerify(int rewardType) {
                }


                public void onRewardStepVerify(int taskType, int taskStatus) {
                }

                public void onAdClicked() {
                    listener.onVideoAdClicked();
                }
            });

            //通知可以展示广告了
            listener.onVideoAdLoaded();
        }

    }

    @Override
    protected String getSdkClassName() {
        return "com.kwad.sdk.api.KsRewardVideoAd";
    }


    @Override
    public void show(Activity activity, AdPosition pos) {
        if (rewardVideoAd != null && rewardVideoAd.isAdEnable()) {
            rewardVideoAd.showRewardVideoAd(activity, null);
        } else {
            listener.onVideoAdFailed("AD not ready now!");
        }
    }

    @Override
    protected void startLoad() {
        requestAd();
    }
}
