/*
 * Wraps one ZendeZo full-screen video ad and reports its lifecycle to the game through
 * AppActivity.listener_FullVideo as loadSuccess, loadFail, show, finish and close, each with an
 * empty second argument. init builds the ad and its listener. showAd plays the ad if isReady
 * reports true; otherwise it rebuilds the ad with isAutoPlayer set, so onVideoAdLoaded plays it
 * when it arrives. isAutoPlayer is shared by the public methods and the listener, and it is
 * cleared on init and on close.
 */
package org.cocos2dx.javascript.ad;

import com.elvatix.zendezo.ZendeZoFullScreenVideo;
import com.elvatix.zendezo.listener.OnAuFullScreenVideoAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.util.FMLog;

public class FullVideoView {
    private ZendeZoFullScreenVideo videoAd;
    /**
     * When true, the next onVideoAdLoaded shows the ad at once. Only showAd sets it, and only when
     * no ready ad exists.
     */
    private boolean isAutoPlayer = false;

    private void onVideoAdLoad() {

        // orientation: 1 = vertical, 2 = horizontal
        int orientation = AppConfig.VERTICAL ? 1 : 2;

        videoAd = new ZendeZoFullScreenVideo(AppActivity.activity, AppConfig.FullVideoViewID,
                orientation, new OnAuFullScreenVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                FMLog.log("当前全屏视频ID：" + AppConfig.FullVideoViewID);
                FMLog.log("全屏视频 加载成功");


                AppActivity.listener_FullVideo("loadSuccess","");


                if (isAutoPlayer && videoAd != null) {
                    videoAd.show();
                }
            }

            @Override
            public void onVideoAdComplete(boolean bool) {
                if (bool) {
                    FMLog.log("全屏视频 视频未播放完成");
                } else {
                    FMLog.log("全屏视频 视频播放完成");
                }
                // finish is sent for either value of the flag, so the game gets one end event
                // whatever the completion detail.
                AppActivity.listener_FullVideo("finish","");
            }

            @Override
            public void onAdVideoBarClick() {
                FMLog.log("全屏视频 点击");
            }

            @Override
            public void onVideoAdFailed(String msg) {
                FMLog.log("当前全屏视频ID：" + AppConfig.FullVideoViewID);
                FMLog.log("全屏视频加载失败,错误信息 " + msg);

                AppActivity.listener_FullVideo("loadFail","");

            }

            @Override
            public void onVideoAdShow() {
                FMLog.log("当前全屏视频ID：" + AppConfig.FullVideoViewID);
                FMLog.log("全屏视频 显示成功");

                AppActivity.listener_FullVideo("show","");
            }

            @Override
            public void onVideoAdClosed() {
                isAutoPlayer = false;
                FMLog.log("全屏视频 关闭了");

                AppActivity.listener_FullVideo("close","");
            }

        });
    }

    public void init() {
        isAutoPlayer = false;

        onVideoAdLoad();
    }

    public void showAd() {


        if (videoAd != null && videoAd.isReady()) {
            videoAd.show();
        } else {
            isAutoPlayer = true;
            onVideoAdLoad();
        }
    }
}
