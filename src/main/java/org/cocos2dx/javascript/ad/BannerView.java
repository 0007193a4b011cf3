/*
 * Manages one ZendeZo banner ad inside a full-screen RelativeLayout laid over the game view. init
 * must run first: it builds the container, makes the GL surface translucent and creates the banner
 * with its listener. loadView then records the flag and size, drops any current banner and asks
 * the SDK to load. The load callback adds the new view at the position from setPos and shows or
 * hides the container by autoShow. Each SDK event goes to AppActivity.listener_Banner as a string
 * such as loadSuccess or close.
 */
package org.cocos2dx.javascript.ad;

import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elvatix.zendezo.ZendeZoBanner;
import com.elvatix.zendezo.listener.OnAuBannerAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.util.FMLog;
import org.cocos2dx.javascript.util.UIUtils;

public class BannerView {
    ZendeZoBanner zendeZoBanner;
    private RelativeLayout mExpressContainer;
    private View bannerView = null;
    private boolean autoShow = false;

    /**
     * -999 marks a position not yet given. showView treats -999 in either argument as a request to
     * keep the current position.
     */
    private float showX = -999;
    private float showY = -999;
    private int showWidth = 600;
    private int showHeight = 150;

    private boolean isAutoPlayer = false;
    private boolean isLoadSuccess = false;

    /**
     * Works with no banner too, and then only clears the field.
     */
    public void closeView() {
        if (bannerView != null) {
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }

        }
        bannerView = null;
    }

    /**
     * Fixed position in dp: 18 from the left and 80 above the bottom, so an 800dp-tall screen
     * gives y 720. It replaces any x and y stored by loadView.
     */
    public void setPos() {
        showX = 18;
        showY = UIUtils.getScreenHeightDp() - 80;
    }

    /**
     * Hides the whole container rather than the view, so the banner stays attached and showView
     * can bring it back.
     */
    public void hideView() {
        if (bannerView != null) {
            mExpressContainer.setVisibility(View.GONE);
            FMLog.log("隐藏 banner");
        } else {
            FMLog.log("隐藏 banner 不存在");
        }
    }


    public void loadView(float x, float y, float width, boolean autoShow) {
        this.autoShow = autoShow;
        this.showX = x;
        this.showY = y;
        // Height keeps the configured banner ratio. For example, with a 600 by 150 base, a width
        // of 300 gives a scale of 0.5 and a height of 75.
        float wx = width / AppConfig.ABannerWidth;
        float wy = AppConfig.ABannerHeight * wx;
        FMLog.log("调用加载banner广告 " + width + "  " + wy);
        showWidth = (int) width;
        showHeight = (int) wy;
        // The old banner is removed before the new load, so no stale view remains while the new
        // one arrives.
        closeView();
        // init must already have run, or zendeZoBanner is still null here.
        zendeZoBanner.loadAd();
    }

    public void init() {
        isAutoPlayer = false;
        isLoadSuccess = false;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mExpressContainer = new RelativeLayout(AppActivity.activity);
        mExpressContainer.setLayoutParams(params);
        AppActivity.activity.addSplashView(mExpressContainer);
        AppActivity.activity.getGLSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
        AppActivity.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        FMLog.log("开始加载Banner广告" + AppConfig.BannerViewID);
        zendeZoBanner = new ZendeZoBanner(AppActivity.activity, AppConfig.BannerViewID, new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View view) {
                // The new view is detached from any parent first, since Android will not add a
                // view that already has one.
                closeView();

                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                mExpressContainer.addView(view);
                bannerView = view;
                // setPos runs after the view is stored, so a loaded banner always sits at the
                // fixed bottom-left spot.
                setPos();

                // Positions are kept in dp and turned into pixels only when applied.
                bannerView.setX(UIUtils.dip2px(AppActivity.activity, showX));
                bannerView.setY(UIUtils.dip2px(AppActivity.activity, showY));

                // autoShow comes from the last loadView call and decides whether the new banner
                // appears at once.
                if (autoShow) {
                    mExpressContainer.setVisibility(View.VISIBLE);
                    FMLog.log("广告Banner渲染成功  显示 " + showX + "  " + showY);
                } else {
                    mExpressContainer.setVisibility(View.GONE);
                    FMLog.log("广告Banner渲染成功  隐藏 " + showX + "  " + showY);
                }

                AppActivity.listener_Banner("loadSuccess", "");

                FMLog.log("当前banner" + "ID：" + AppConfig.BannerViewID);
                FMLog.log("banner 加载成功");
            }

            @Override
            public void onBannerFailed(String error) {
                FMLog.log("当前banner" + "ID：" + AppConfig.BannerViewID);
                FMLog.log("banner 加载失败，错误信息:" + error);
                AppActivity.listener_Banner("loadFail", "");//加载失败
            }

            @Override
            public void onBannerClosed() {
                FMLog.log("banner 广告被关闭");
                // A closed banner is removed, so a later showView finds none and needs another
                // loadView.
                closeView();//关闭banner
                AppActivity.listener_Banner("close", "");//关闭banner广告
            }

            @Override
            public void onBannerClicked() {
                FMLog.log("banner 广告被点击");
                AppActivity.listener_Banner("click", "");//点击了banner
            }
        });
    }

    /**
     * Shows an already loaded banner. When neither argument is -999 it also resets the position,
     * which comes from setPos rather than from x and y.
     */
    public void showView(float x, float y) {
        if (bannerView != null) {
            if (x != -999 && y != -999) {
                setPos();
                bannerView.setX(UIUtils.dip2px(AppActivity.activity, showX));
                bannerView.setY(UIUtils.dip2px(AppActivity.activity, showY));
            }
            mExpressContainer.setVisibility(View.VISIBLE);
            FMLog.log("显示 banner");
        } else {
            FMLog.log("显示 banner 不存在");
        }
    }


}
