/*
 * Adapts the Baidu reward video SDK: startLoad builds a fresh BaiduRewardVideo with the position
 * id and a BaiduAdListener, sets request extras and loads it. The inner listener logs each SDK
 * event and forwards it to the shared proxy. Readiness is reported only once the video file has
 * downloaded, and each close schedules a new request so another ad is prepared for the next show.
 */
package com.elvatix.zendezo.reward.impl;

import android.app.Activity;

import baidu.BaiduRewardVideo;
import baidu.RequestParams;
import zendezo.util.FileLogger;
import cn.m4399.operate.UiHandler2;

import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.error.AdErrorMessages;

/**
 * 百度激励视频广告适配
 */
public class BaiduRewardVideoAd extends BaseRewardVideoAd {
    private BaiduRewardVideo rewardVideoAd;

    private void requestAd() {
        // Each request replaces the previous instance, so show uses the ad from the latest request
        // even if its video has not finished downloading.
        rewardVideoAd = new BaiduRewardVideo(activity.getApplicationContext(), adPosition.positionId, new BaiduAdListener());
        rewardVideoAd.setDownloadConfirmPolicy(3);
        RequestParams p = new RequestParams.Builder().addExtra("sex", "1").addExtra("page_title", "测试书名").build();
        rewardVideoAd.setRequestParameters(p);
        rewardVideoAd.load();
    }

    @Override
    protected String getSdkClassName() {
        return "baidu.BaiduRewardVideo";
    }

    @Override
    public void show(Activity activity, AdPosition pos) {
        // Non-null only means a request was started, not that the video is ready; the SDK's own
        // readiness state is not checked here.
        if (rewardVideoAd != null) {
            rewardVideoAd.show();
        } else {
            listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", "AD not ready now!"));
        }
    }

    @Override
    protected void startLoad() {
        requestAd();
    }

    class BaiduAdListener implements BaiduRewardVideo.Listener {

        public void onAdShow() {
            FileLogger.logInfo("BaiduRewardVideo", "onAdShow");
            listener.onVideoAdShow();
        }

        public void onAdClick() {
            FileLogger.logInfo("BaiduRewardVideo", "onAdClick");
            listener.onVideoAdClicked();
        }

        public void onAdClose(float playScale) {
            FileLogger.logInfo("BaiduRewardVideo", "onAdClose" + playScale);
            listener.onVideoAdClosed();
            // Reloading after every close keeps one ad in preparation; the request is posted to
            // the UI handler rather than made inside the SDK callback.
            UiHandler2.post(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            });
        }

        @Override
        public void onAdFailed(String s) {
            String msg = AdErrorMessages.format("Reward Video", s);
            FileLogger.logAll("BaiduRewardVideo", msg);
            listener.onVideoAdFailed(msg);
        }

        /**
         * Success of the request alone is only logged; onVideoDownloadSuccess is where the caller
         * is told the ad can be shown.
         */
        public void onAdLoaded() {
            FileLogger.logInfo("BaiduRewardVideo", "onAdLoaded, 广告请求成功，等待物料缓存");
        }

        public void playCompletion() {
            FileLogger.logInfo("BaiduRewardVideo", "playCompletion");
        }

        public void onVideoDownloadSuccess() {
            FileLogger.logInfo("BaiduRewardVideo", "onVideoDownloadSuccess,isReady=" + rewardVideoAd.isReady());
            listener.onVideoAdLoaded();
        }

        public void onVideoDownloadFailed() {
            FileLogger.logInfo("BaiduRewardVideo", "onVideoDownloadFailed");
            String msg = AdErrorMessages.format("Reward Video", "视频缓存失败，请重新加载");
            FileLogger.logAll("BaiduRewardVideo", msg);
            listener.onVideoAdFailed(msg);
        }

        /**
         * The reward completes only when rewardVerify holds; the flag is always logged.
         */
        public void onRewardVerify(boolean rewardVerify) {
            FileLogger.logInfo("BaiduRewardVideo", "onRewardVerify: " + rewardVerify);
            if (rewardVerify) {
                listener.onVideoAdComplete();
            }
        }

        public void onAdSkip(float playScale) {
            FileLogger.logInfo("BaiduRewardVideo", "onSkip: " + playScale);
        }

    }
}
