/*
 * Adapts the Toutiao reward video SDK: startLoad creates an ad native object from the activity and
 * requests a reward video for the position's code id. The loaded ad is stored and given an
 * interaction listener that forwards show, click, close and playback errors to the shared proxy. A
 * valid reward arrival counts as completion, and readiness is reported when the video is cached.
 * Each close requests a fresh ad for the same position.
 */
package com.elvatix.zendezo.reward.impl;

import android.app.Activity;
import android.os.Bundle;

import zendezo.util.FileLogger;
import cn.m4399.operate.UiHandler2;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.error.AdErrorMessages;

public class ToutiaoRewardVideoAd extends BaseRewardVideoAd {

    static final String TAG = "f";


    private TTAdNative adNative = null;

    TTRewardVideoAd rewardVideoAd;

    private void initAndLoad() {
        // The ad native object is rebuilt on each startLoad, while reloads triggered by a close
        // reuse the one built here.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        loadRewardVideo(adPosition);
    }

    private void loadRewardVideo(final AdPosition pos) {
        FileLogger.logAll(TAG, "load unityId = " + pos.positionId);

        // Sizes and user id are fixed values passed to every request; only the code id varies with
        // the position.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(pos.positionId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("user123")
                .build();

        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                    String msg = AdErrorMessages.format("Reward Video", code, message);
                    FileLogger.logAll(TAG, msg);
                    listener.onVideoAdFailed(msg);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Stored as soon as the ad object arrives, before its video is cached, so show can
                // reach it before onVideoAdLoaded has been sent.
                rewardVideoAd = ad;

                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        listener.onVideoAdShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        listener.onVideoAdClicked();
                    }

                    @Override
                    public void onAdClose() {
                        listener.onVideoAdClosed();
                        UiHandler2.post(new Runnable() {
                            @Override
                            public void run() {
                                // The reload uses the pos captured for this request, not the
                                // adPosition field, so a later load with a different position does
                                // not change what is reloaded here.
                                loadRewardVideo(pos);
                            }
                        });
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                        String errMsg = AdErrorMessages.format("Reward Video", "Video Error");
                        FileLogger.logAll(TAG, errMsg);
                        listener.onVideoAdFailed(errMsg);
                    }

                    // Reward is decided in onRewardArrived instead; this callback is left empty.
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

                    }

                    @Override
                    public void onSkippedVideo() {
                    }

                    @Override
                    public void onRewardArrived(boolean rewardValid, int rewardType, Bundle bundle) {
                        if (rewardValid) {
                            listener.onVideoAdComplete();
                        }
                    }
                });
            }


            @Override
            public void onRewardVideoCached() {
            }

            // Only the overload that receives the ad reports readiness; the no-argument one does
            // nothing.
            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                listener.onVideoAdLoaded();
            }
        });
    }


    @Override
    protected String getSdkClassName() {
        // The presence check looks for the SDK's ad manager class, which initAndLoad also relies
        // on.
        return "com.bytedance.sdk.openadsdk.TTAdManager";
    }

    @Override
    public void show(Activity activity, final AdPosition pos) {
        if (rewardVideoAd != null) {
            rewardVideoAd.showRewardVideoAd(activity);
        } else {
            listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", "AD not ready now!"));
        }
    }

    @Override
    protected void startLoad() {
        initAndLoad();
    }

}
