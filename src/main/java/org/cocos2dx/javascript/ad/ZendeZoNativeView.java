/*
 * Manages a ZendeZo native ad inside a full-screen RelativeLayout laid over the game view. init
 * builds that container and creates the ZendeZoNative object with a listener. When an ad loads,
 * the listener adds its view to the container, moves the container to showX, showY, and shows or
 * hides it by autoShow. showNative shows a container that already holds an ad. Otherwise it sets
 * autoShow and runs init again, so an ad that loads afterwards is shown when it arrives. Each SDK
 * event goes to AppActivity.listener_NativeAd as a string such as loadSuccess, show or close.
 */
package org.cocos2dx.javascript.ad;

import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elvatix.zendezo.ZendeZoNative;
import com.elvatix.zendezo.listener.AuNativeAdListener;
import com.elvatix.zendezo.model.NativeAdSize;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.util.FMLog;
import org.cocos2dx.javascript.util.UIUtils;

public class ZendeZoNativeView {
    ZendeZoNative zendeZoNative;
    private RelativeLayout relativeLayout;
    private View nativeView;
    private boolean autoShow=false;

    private float showX = 0;
    private float showY = 0;

    /**
     * Sets only y, to a third of the screen height in dp, so 900dp gives 300. showX is not changed
     * here and stays 0.
     */
    public void setShowPos(){
        UIUtils.getScreenWidthDp();
        showY = UIUtils.getScreenHeightDp() / 3;


        FMLog.log("AD_TAG showX:" + showX);
        FMLog.log("AD_TAG showY:" + showY);
    }

    private AuNativeAdListener auNativeAdListener;

    /**
     * Removes only the ad view. The container stays in the activity and can take the next ad.
     */
    public void closeView() {
        if (nativeView != null) {
            if(nativeView.getParent() != null) {
                ((ViewGroup) nativeView.getParent()).removeView(nativeView);
            }
        }
        nativeView = null;
    }

    /**
     * The ad view stays attached, and the visibility change runs later on the UI thread through
     * post.
     */
    public void hideView() {
        FMLog.log("关闭原生");
        if(nativeView != null) {
            FMLog.log("隐藏 原生");
            relativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    relativeLayout.setVisibility(View.GONE);
                }
            });
        }else{
            FMLog.log("隐藏 原生 不存在");
        }
    }

    public void init() {
        // Each call to init builds a new full-screen container and adds it to the activity, after
        // removing the container from any earlier call.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        //relativeLayout可自定义
        if (relativeLayout != null && relativeLayout.getParent() != null) {
            ((ViewGroup) relativeLayout.getParent()).removeView(relativeLayout);
        }
        relativeLayout = new RelativeLayout(AppActivity.activity);
        relativeLayout.setLayoutParams(params);

        AppActivity.activity.addSplashView(relativeLayout);
        AppActivity.activity.getGLSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
        AppActivity.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // The ad fills the parent's width and takes the height of its own content.
        NativeAdSize size = new NativeAdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        auNativeAdListener = new AuNativeAdListener() {
            @Override
            public void onNativeAdClicked() {
                FMLog.log("原生 点击");
                AppActivity.listener_NativeAd("click", "");
            }

            @Override
            public void onNativeAdClosed() {
                FMLog.log("原生 关闭");
                // Removing the view empties the container, so a later showNative takes the reload
                // path through init.
                closeView();//关闭原生

                AppActivity.listener_NativeAd("close",""); //关闭原生
            }

            @Override
            public void onNativeAdError(String s) {
                FMLog.log("当前原生ID：" + AppConfig.NativeAdViewID);
                FMLog.log("原生 加载失败，错误信息：" + s);
                AppActivity.listener_NativeAd("loadFail", "");
            }

            @Override
            public void onNativeAdExposure() {
                FMLog.log("当前原生ID：" + AppConfig.NativeAdViewID);
                FMLog.log("原生 展示");
                AppActivity.listener_NativeAd("show", "");//显示原生
            }

            @Override
            public void onNativeAdLoaded(View view) {
                // When a view arrives, the earlier ad view is removed first, so the container
                // holds only the latest ad.
                if (view != null) {
                    closeView();
                }

                nativeView = view;
                FMLog.log("当前原生ID：" + AppConfig.NativeAdViewID);
                FMLog.log("原生广告加载成功：");
                // loadSuccess is reported before the view is added and placed.
                AppActivity.listener_NativeAd("loadSuccess", "");
                relativeLayout.addView(view);

                // The container is moved rather than the ad view, and the dp position is converted
                // to pixels here.
                relativeLayout.setX(UIUtils.dip2px(AppActivity.activity, showX));
                relativeLayout.setY(UIUtils.dip2px(AppActivity.activity, showY));

                // autoShow is set only by showNative's reload path, so an ad that loads without it
                // starts hidden until showNative runs.
                if(autoShow) {
                    relativeLayout.setVisibility(View.VISIBLE);
                    FMLog.log("原生广告渲染成功  显示 " + showX + "  " + showY);
                }else{
                    relativeLayout.setVisibility(View.GONE);
                    FMLog.log("原生广告渲染成功  隐藏 " + showX + "  " + showY);
                }
            }

        };

        zendeZoNative = new ZendeZoNative(AppActivity.activity, AppConfig.NativeAdViewID, size, auNativeAdListener);
    }

    public void showNative(float x, float y) {
        // A child in the container is taken to mean a loaded ad. The position comes from
        // setShowPos rather than from x and y.
        if(relativeLayout.getChildCount() > 0){
            setShowPos();
            relativeLayout.setX(UIUtils.dip2px(AppActivity.activity, showX));
            relativeLayout.setY(UIUtils.dip2px(AppActivity.activity, showY));
            relativeLayout.setVisibility(View.VISIBLE);
            FMLog.log("显示 原生");
        }else{
            // autoShow is set before init so that the listener shows the new ad as soon as it
            // loads. init also replaces the container and the SDK object.
            autoShow = true;
            FMLog.log("显示 原生 不存在，重新加载原生");
            setShowPos();
            init();
        }
    }
}
