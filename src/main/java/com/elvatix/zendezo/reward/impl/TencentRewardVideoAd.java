/*
 * Adapts the Tencent reward video SDK, with the adapter itself as the SDK listener: startLoad
 * creates a RewardVideoAD for the position and loads it. The cached video is reported as loaded,
 * exposure as shown and onReward as completion. Each close reloads the same instance so it can be
 * shown again, and errors are formatted with the SDK code and message.
 */
package com.elvatix.zendezo.reward.impl;

import android.app.Activity;

import zendezo.util.FileLogger;
import cn.m4399.operate.UiHandler2;

import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.error.AdErrorMessages;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * 功能描述: 广点通激励视频 适配
 */
public class TencentRewardVideoAd extends BaseRewardVideoAd implements RewardVideoADListener {


    private com.qq.e.ads.rewardvideo.RewardVideoAD rewardVideoAd;

    private static final String TAG = "c";


    private void requestAd() {
        FileLogger.logAll(TAG, "load unityId = " + adPosition.positionId);
        // A new instance replaces any earlier one on each startLoad; later reloads after a close
        // reuse it.
        rewardVideoAd = new RewardVideoAD(activity, adPosition.positionId, this);
        rewardVideoAd.loadAD();
    }

    @Override
    protected String getSdkClassName() {
        return "com.qq.e.ads.rewardvideo.RewardVideoAD";
    }

    @Override
    public void show(Activity activity, AdPosition pos) {
        String msg = "";
        // Checks run in order: no instance, then material not cached, each reported as a failure;
        // an ad that has already been shown is skipped with no callback at all.
        if (rewardVideoAd == null) {
            msg = "AD not ready now!";
            listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", msg));
            return;
        }

        if (!rewardVideoAd.isValid()) {
            msg = "广告素材未缓存成功！";
            listener.onVideoAdFailed(AdErrorMessages.format("Reward Video", msg));
            return;
        }

        if (!rewardVideoAd.hasShown()) {
            rewardVideoAd.showAD(activity);
        }
    }

    @Override
    protected void startLoad() {
        requestAd();
    }

    @Override
    public void onADExpose() {
        listener.onVideoAdShow();
    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onVideoCached() {
        listener.onVideoAdLoaded();
    }

    @Override
    public void onADShow() {

    }

    @Override
    public void onADClick() {
        listener.onVideoAdClicked();
    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADClose() {
        listener.onVideoAdClosed();
        // loadAD runs on the UI handler after the close has been forwarded, and only if an
        // instance exists.
        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if(rewardVideoAd!=null){
                    rewardVideoAd.loadAD();
                }
            }
        });
    }

    @Override
    public void onReward(Map<String, Object> map) {
        listener.onVideoAdComplete();
    }

    @Override
    public void onError(AdError adError) {
        if (adError != null) {
            String msg = AdErrorMessages.format("Reward Video", adError.getErrorCode(), adError.getErrorMsg());
            FileLogger.logAll(TAG, msg);
            listener.onVideoAdFailed(msg);
        } else {
            // A null error still produces a failure, with a fixed no-fill message instead of a
            // formatted code.
            listener.onVideoAdFailed("no ad filling");
        }
    }
}
