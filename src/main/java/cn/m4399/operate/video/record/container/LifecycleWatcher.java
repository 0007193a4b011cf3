/*
 * Application-wide activity callbacks that keep recording in step with one tracked activity. When
 * any activity pauses, the service is stopped in state 5 or the suspension is interrupted in state
 * 4. When the tracked activity resumes in state 3, recording starts at once, or, with needsReload
 * set, a startup check runs first and its answer comes back through ResumeCheckCallback.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import zendezo.startup.StartupController;
import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;

class LifecycleWatcher extends ActivityLifecycleAdapter {
    final Activity activity;
    final RecordManager manager;
    /**
     * True while a startup check is running, so repeated resumes do not launch a second one;
     * ResumeCheckCallback clears it.
     */
    boolean checking;

    LifecycleWatcher(RecordManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity paused) {
        // Stop recording if re-record menu popup, in case the fragment disappear while service started.
        if (manager.getState() == 5) {
            manager.stopService(paused);
            //notify recording finished then hide suspension fragment and screen button listener
            SuspensionManager.getInstance().finishRecording();
        }
        if (manager.getState() == 4) {
            manager.interruptSuspension(paused);
        }
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        if (manager.getState() == 3 && resumed.equals(activity)) {
            if (manager.needsReload) {
                if (!checking) {
                    checking = true;
                    new StartupController(this.activity).launch(new ResumeCheckCallback(this));
                }
            } else manager.launchService(activity);
        }
    }
}
