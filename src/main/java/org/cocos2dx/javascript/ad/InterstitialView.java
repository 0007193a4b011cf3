/*
 * Wraps one ZendeZo interstitial and keeps its state in two flags shared with the listener:
 * isLoadSuccess marks a loaded ad, and isAutoPlayer marks a pending show request. init creates the
 * ad with both flags cleared. showAd either shows a loaded ad or creates a new one, which
 * onInterstitialLoaded then shows. Unlike the video wrappers, events here are only logged and
 * never passed to AppActivity.
 */
package org.cocos2dx.javascript.ad;

import com.elvatix.zendezo.ZendeZoInterstitial;
import com.elvatix.zendezo.listener.OnAuInterstitialAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.util.FMLog;

public class InterstitialView {
    ZendeZoInterstitial zendeZoInterstitial;
    private boolean isAutoPlayer = false;
    private boolean isLoadSuccess = false;

    private void onVideoAdLoad() {

        zendeZoInterstitial = new ZendeZoInterstitial(AppActivity.activity, AppConfig.InterstitialID, new OnAuInterstitialAdListener() {

            //插屏关闭
            @Override
            public void onInterstitialClosed() {
                FMLog.log("插屏关闭");
                // Cleared so that the next showAd reloads instead of reusing the closed ad.
                isLoadSuccess = false;
                isAutoPlayer = false;
            }

            //插屏加载失败
            @Override
            public void onInterstitialLoadFailed(String msg) {
                FMLog.log("当前插屏ID：" + AppConfig.InterstitialID);
                FMLog.log("插屏加载失败,错误信息" + msg);
                isLoadSuccess = false;
            }

            //插屏加载成功
            @Override
            public void onInterstitialLoaded() {
                isLoadSuccess = true;
                if (isAutoPlayer) {
                    zendeZoInterstitial.show();
                }
                FMLog.log("当前插屏ID：" + AppConfig.InterstitialID);
                FMLog.log("插屏加载成功");
            }

            @Override
            public void onInterstitialClicked() {
                FMLog.log("插屏加载点击");
            }


        });
    }

    public void init() {
        isAutoPlayer = false;
        isLoadSuccess = false;

        onVideoAdLoad();
    }


    public void showAd() {

        // This is set before the branch, so after a direct show it stays true until
        // onInterstitialClosed clears it.
        isAutoPlayer = true;

        if (zendeZoInterstitial != null && isLoadSuccess) {
            zendeZoInterstitial.show();
        } else {
            onVideoAdLoad();
        }
    }
}
