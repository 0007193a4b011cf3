/*
 * Watches a single activity's lifecycle and the layout of its content view, and forwards what it
 * sees to one listener. The constructor hooks the layout listener onto android.R.id.content, and
 * register adds the application-wide lifecycle callbacks and stores the listener. Every handler
 * ignores events while no listener is set, and lifecycle handlers also ignore any activity other
 * than the watched one. A stop of the watched activity reports it hidden and sets wasStopped. A
 * later resume of another activity reports it visible again. Destroy notifies the listener and
 * then unregisters everything.
 */
package floatball;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.ImmersiveHelper;

class ActivityWatcher implements Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {
    private final Activity activity;
    /**
     * The content view's bounds are the source of every size report in onLayoutChange.
     */
    private final View contentView;

    /**
     * Null whenever the watcher is not registered, so the null checks in the handlers double as
     * the registered test.
     */
    private ActivityLifecycleListener callback;
    private boolean registered;
    /**
     * Set when the watched activity stops and cleared by the next resume of a different activity,
     * so only one "appeared" report follows each stop.
     */
    private boolean wasStopped;

    ActivityWatcher(Activity activity) {
        this.activity = activity;

        this.contentView = this.activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    // Receives the lifecycle events of the watched activity.
    interface ActivityLifecycleListener extends SizeListener {
        void onDestroyed(Activity activity);

        void onVisibilityChanged(boolean appeared, boolean animated);

        void onStarted(Activity activity);

        void onStopped(Activity activity);
    }

    // The size of real area.
    interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Calling this more than once is harmless: the flag makes later calls return before touching
     * the view or the application.
     */
    void unregister() {
        if (!registered) {
            return;
        }

        registered = false;
        callback = null;

        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * A second call while registered is ignored, so the first listener stays in place until
     * unregister.
     */
    void register(ActivityLifecycleListener listener) {
        if (registered) {
            return;
        }

        callback = listener;
        registered = true;

        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle s) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Lifecycle callbacks are registered on the application, so events for every activity
        // arrive here and must be filtered.
        if (callback == null || a != activity) {
            return;
        }

        callback.onDestroyed(a);
        // Unregistering after the notification means the listener still sees the destroy, then
        // receives nothing further.
        unregister();
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
        // Another activity resumed after the watched one stopped: show again
        if (!wasStopped || callback == null || a == activity) {
            return;
        }

        wasStopped = false;
        callback.onVisibilityChanged(true, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (callback == null || a != activity) {
            return;
        }

        callback.onStarted(a);
    }

    @Override
    public void onActivityStopped(Activity a) {
        if (callback == null || a != activity) {
            return;
        }

        // The hidden report comes before wasStopped is set and before onStopped, so listeners see
        // visibility change first.
        callback.onVisibilityChanged(false, true);

        wasStopped = true;

        callback.onStopped(a);
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // No size is reported while the activity is finishing.
        if (callback == null || activity.isFinishing()) {
            return;
        }

        SizeListener targetView = callback;
        // For l=0, r=1080 this gives a width of 1080.
        int width = r - l;
        int height = b - t;

        // Report the absolute right and bottom edges instead of the size
        if (ImmersiveHelper.getRemoteBarHeight() != 0) {
            // With l=100 and r=1180 the plain width would be 1080, but 1180 is passed on instead.
            width = r;
            height = b;
        }

        targetView.onSizeChanged(width, height);
    }
}
