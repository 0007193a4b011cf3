/*
 * Sets up the ad SDK core, the five ad holders and the operations SDK when created, and keeps
 * itself in a static field so that the static bridge methods can reach it. Calls from the script
 * go to a holder on the UI thread. Events go the other way through toScript, which builds a call
 * to a window function and runs it on the GL thread. Every string passed to the script goes
 * through quote first.
 */
package org.cocos2dx.javascript;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.elvatix.zendezo.core.ZendeZoCore;

import cn.m4399.operate.InitCallback;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SessionManager;

import org.cocos2dx.javascript.ad.BannerView;
import org.cocos2dx.javascript.ad.FullVideoView;
import org.cocos2dx.javascript.ad.InterstitialView;
import org.cocos2dx.javascript.ad.RewardVideoView;
import org.cocos2dx.javascript.ad.ZendeZoNativeView;
import org.cocos2dx.javascript.util.FMLog;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's launcher activity: brings up the engine's view, holds the game's ads, and carries the
 * ad events back to the game's script. The script calls the static methods through
 * jsb.reflection.callStaticMethod("org/cocos2dx/javascript/AppActivity", name, signature, ...) on
 * the GL thread; each moves to the UI thread before it touches a view.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Null until onCreate runs, so every static method here needs the activity to have been
     * created; a newer activity replaces it.
     */
    public static AppActivity activity;

    private final BannerView bannerView = new BannerView();
    private final FullVideoView fullVideoView = new FullVideoView();
    private final InterstitialView interstitialView = new InterstitialView();
    private final RewardVideoView rewardVideoView = new RewardVideoView();
    private final ZendeZoNativeView nativeView = new ZendeZoNativeView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The core keeps the application context, not this activity, and it is started before the
        // ad holders' init calls.
        ZendeZoCore.init(this);
        bannerView.init();
        fullVideoView.init();
        interstitialView.init();
        rewardVideoView.init();
        nativeView.init();
        startOperateSdk();
    }

    /** Starts the operations SDK: init, then login; the result comes back once. */
    private void startOperateSdk() {
        // Portrait when AppConfig.VERTICAL is set, else landscape.
        OperateConfig config = new OperateConfig.Builder(this)
                .setGameKey(AppConfig.GameKey)
                .setOrientation(AppConfig.VERTICAL ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .build();
        SessionManager.getInstance().setProvider(config);
        // The listener only logs; none of its results reaches the script.
        SessionManager.getInstance().start(this, new SessionManager.LoginListener() {
            @Override
            public void onFinish(boolean success) {
                FMLog.log("operate sdk finished: " + success);
            }

            @Override
            public void onSuccess(boolean success, InitCallback user) {
                FMLog.log("operate sdk logged in: " + user);
            }

            @Override
            public void onFailure(boolean success, InitCallback user) {
                FMLog.log("operate sdk failed: " + user);
            }
        });
    }

    /** Lays a view over the engine's surface. */
    public void addSplashView(View view) {
        // mFrameLayout is the engine's layout that holds the GL surface; a view added to it is
        // drawn above the earlier children.
        mFrameLayout.addView(view);
    }

    /** (FFFZ)V */
    public static void loadBanner(final float x, final float y, final float width, final boolean autoShow) {
        // Script calls arrive on the GL thread; the holder's view work is posted to the UI thread,
        // and the call returns before that work runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.bannerView.loadView(x, y, width, autoShow);
            }
        });
    }

    /** (FF)V */
    public static void showBanner(final float x, final float y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.bannerView.showView(x, y);
            }
        });
    }

    /** ()V */
    public static void hideBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.bannerView.hideView();
            }
        });
    }

    /** ()V */
    public static void closeBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.bannerView.closeView();
            }
        });
    }

    /** ()V: loads a native ad into a new container, shown by showNativeAd. */
    public static void loadNativeAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls init again on the same holder, as onCreate did.
                activity.nativeView.init();
            }
        });
    }

    /** (FF)V */
    public static void showNativeAd(final float x, final float y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeView.showNative(x, y);
            }
        });
    }

    /** ()V */
    public static void hideNativeAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeView.hideView();
            }
        });
    }

    /** ()V */
    public static void closeNativeAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeView.closeView();
            }
        });
    }

    /** ()V */
    public static void showFullVideo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.fullVideoView.showAd();
            }
        });
    }

    /** ()V */
    public static void showInterstitial() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.interstitialView.showAd();
            }
        });
    }

    /** ()V */
    public static void showRewardVideo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.rewardVideoView.showAd();
            }
        });
    }

    /**
     * Each listener_ method forwards an ad event to the script function of the same name on
     * window.
     */
    public static void listener_Banner(String event, String data) {
        toScript("listener_Banner", event, data);
    }

    public static void listener_Video(String event, String data) {
        toScript("listener_Video", event, data);
    }

    public static void listener_FullVideo(String event, String data) {
        toScript("listener_FullVideo", event, data);
    }

    public static void listener_NativeAd(String event, String data) {
        toScript("listener_NativeAd", event, data);
    }

    private static void toScript(final String handler, final String event, final String data) {
        // evalString must run on the engine's GL thread, so the call is posted there from whatever
        // thread reported the event.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Example: listener_Video("onClose", null) evaluates
                // window.listener_Video('onClose','null'), since String.valueOf turns a null into
                // the text null.
                Cocos2dxJavascriptJavaBridge.evalString("window." + handler + "(" + quote(event) + "," + quote(data) + ")");
            }
        });
    }

    /** Writes the text as a single-quoted script string literal. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : String.valueOf(s).toCharArray()) {
            // Control characters, both quote marks, backslash, angle brackets and the separators
            // U+2028 and U+2029 are written as escapes, so the text cannot end the literal or
            // break the evaluated line.
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
