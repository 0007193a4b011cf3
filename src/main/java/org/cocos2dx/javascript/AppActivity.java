package org.cocos2dx.javascript;

import android.os.Bundle;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's launcher activity: brings up the engine's view and carries the ad events back to the
 * game's script.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    /** Lays a view over the engine's surface. */
    public void addSplashView(View view) {
        mFrameLayout.addView(view);
    }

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
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window." + handler + "('" + event + "','" + data + "')");
            }
        });
    }
}
