/*
 * Wraps one ZendeZo rewarded video ad and forwards its lifecycle to the game through
 * AppActivity.listener_Video as loadSuccess, loadFail, show, finish and close, each with an empty
 * second argument. init builds the ad and its listener. showAd plays the ad if isReady reports
 * true; otherwise it rebuilds the ad with isAutoPlayer set, so onVideoAdLoaded plays it when it
 * arrives. The listener reads the videoAd field when it fires, so it acts on whichever instance
 * was created last.
 */
package org.cocos2dx.javascript.ad;

import com.elvatix.zendezo.ZendeZoRewardVideo;
import com.elvatix.zendezo.listener.OnAuRewardVideoAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.util.FMLog;

public class RewardVideoView {
    private ZendeZoRewardVideo videoAd = null;
    private boolean isAutoPlayer = false;

    private void onVideoAdLoad() {

        FMLog.log("加载激励视频");

        OnAuRewardVideoAdListener videoAdListener = new OnAuRewardVideoAdListener() {
            //激励视频显示
            @Override
            public void onVideoAdShow() {
                FMLog.log("当前激励视频ID：" + AppConfig.RewardVideoViewID);
                FMLog.log("激励视频 显示成功");

                AppActivity.listener_Video("show", "");
            }

            //激励视频加载失败
            @Override
            public void onVideoAdFailed(String msg) {
                FMLog.log("当前激励视频ID：" + AppConfig.RewardVideoViewID);
                FMLog.log("激励视频加载失败,错误信息 " + msg);

                AppActivity.listener_Video("loadFail", "");
            }

            //激励视频关闭
            @Override
            public void onVideoAdClosed() {
                isAutoPlayer = false;
                FMLog.log("激励视频 关闭了");
                AppActivity.listener_Video("close", "");

            }

            //激励视频视频播放完成
            @Override
            public void onVideoAdComplete() {
                FMLog.log("激励视频 播放完成");


                // finish and close are separate events, so a close with no finish before it means
                // this completion callback did not fire for that view.
                AppActivity.listener_Video("finish", "");
            }

            //激励视频加载成功
            @Override
            public void onVideoAdLoaded() {

                FMLog.log("当前激励视频ID：" + AppConfig.RewardVideoViewID);
                FMLog.log("激励视频 加载成功");

                AppActivity.listener_Video("loadSuccess", "");


                if (isAutoPlayer && videoAd != null) {
                    videoAd.show();
                }
            }

            //激励视频点击
            @Override
            public void onVideoAdClicked() {
                FMLog.log("激励视频 点击");
            }

        };
        videoAd = new ZendeZoRewardVideo(AppActivity.activity, AppConfig.RewardVideoViewID, videoAdListener);
    }

    public void init() {
        isAutoPlayer = false;

        onVideoAdLoad();
    }

    public void showAd() {

        FMLog.log("播放视频---");

        if (videoAd != null && videoAd.isReady()) {
            videoAd.show();
        } else {
            // The flag is set before rebuilding, so the new instance's load callback shows it.
            isAutoPlayer = true;
            onVideoAdLoad();
        }
    }


}
