package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Keeps a web view running while one of the activities that show it is in front: the owner of the
 * user-center dialog, or the full-screen page that took over the page's video. It follows the
 * application's activity callbacks between resume() and pause().
 */
public class ActivityTracker extends ActivityLifecycleAdapter {
    private final Application application;
    private final AlWebView webView;
    /**
     * Only attached activities pause and resume the web view. A destroyed activity is dropped, so
     * the list never keeps a dead one.
     */
    private final List<Activity> activities = new ArrayList<>();
    private boolean tracking;

    public ActivityTracker(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void attach(Activity activity) {
        // Null and repeat entries are ignored, so a single detach always removes an activity.
        if (null != activity && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void detach(Activity activity) {
        activities.remove(activity);
    }

    public void resume() {
        // The flag keeps the callbacks registered at most once, so a repeated resume or pause does
        // nothing.
        if (!tracking) {
            tracking = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void pause() {
        if (tracking) {
            tracking = false;
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activities.contains(activity)) {
            webView.resumeWeb();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity)) {
            webView.pauseWeb();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
