/*
 * A process-wide singleton that drives screen recording. It starts and stops RecordService through
 * intents that carry a numbered action, watches the host activity through LifecycleWatcher, and
 * probes each finished recording, trimming it when it is too long. The package-visible state field
 * is written directly by the service and the callbacks; getState is the only locked access. A
 * typical run: resumeRecording shows the permission guide and registers the watcher, the service
 * moves state to 3 and then 4, and stopAndProbe sets 5 and saves the clip. All delayed work goes
 * through one main-looper Handler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import result.Result;
import app.share.VideoShareDialog;
import video.VideoStore;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordManager {
    //Tag used to resume recording
    boolean needsReload;
    /**
     * Non-null only while a LifecycleWatcher is registered; resumeRecording creates it once, and
     * stopSuspension unregisters and clears it.
     */
    private ActivityLifecycleAdapter watcher;

    private static final RecordManager instance = new RecordManager();
    /**
     * Service launches, probes, clip trims and menu re-shows are all posted here, so they run on
     * the main thread in order of their due time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final VideoStore store = new VideoStore();

    // -1 none, 2 idle, 3 cached, 4 recording, 5 recorded, 6 finished
    int state = -1;

    private RecordManager() {
    }

    private void registerWatcher(Activity activity) {
        // Registered on the Application, so it sees pauses of every activity; resumes matter only
        // for the activity passed here.
        watcher = new LifecycleWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(watcher);
    }

    private void saveClip(String origin, long start, long define) {
        // The trim task is posted one second later; it writes to a new clip path from the store,
        // and its callback deletes the source file once the trim succeeds.
        String video = store.newClipPath();
        postDelayed(new CacheSaveTask(this, origin, start, define, video), 1000);
    }

    public static RecordManager getInstance() {
        return instance;
    }

    final void launchService(final Activity activity) {
        // Posted 10 ms later: the suspension button is refreshed with needsReload, then action 2
        // makes the service check storage and start recording if there is room.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // 刷新一下按钮状态
                SuspensionManager.getInstance().toggle(needsReload);
                Intent start = new Intent(activity, RecordService.class);
                start.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, start);
            }
        }, 10);
    }

    final void stopService(Activity activity) {
        // Only with needsReload does it send action 4, which releases the recorder and projection
        // and stops the service; otherwise the call does nothing.
        if (needsReload) {
            Intent stop = new Intent(activity, RecordService.class);
            stop.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.startServiceCompat(activity, stop);
        }
    }

    public void stopAndProbe(final Activity activity, final String path) {
        // State 5 is set before the stop intent is sent, so a pause that arrives meanwhile already
        // sees the recording as finished; action 3 stops the encoder but keeps the service
        // running.
        state = 5;
        Intent stop = new Intent(activity, RecordService.class);
        stop.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, stop);

        // Delay some time to finish recording, start to check the video.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check the recorded video duration
                long duration = 0;
                // The probe runs 100 ms after the stop. Any failure reading the metadata leaves
                // duration at 0, and the method then returns without marking or reporting
                // anything.
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(dur);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // return if no recorded duration
                if (duration <=0) return;

                JSONObject json = new JSONObject();
                try {
                    json.put("duration",String.valueOf(duration));
                    ClickEventReporter.reportClickEvent(74,String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Save directly for no necessary check
                long dst = RecordSettings.getSelectedDuration() * 1000L;
                // Example: a 30 s selection gives a dst of 30000 ms, so a 45000 ms recording keeps
                // its last 30000 ms starting at 15000, while a 20000 ms recording keeps its file
                // and is marked with state 0.
                if (duration > dst)
                    saveClip(path, duration - dst, dst);
                else
                    store.setState(path, 0);

                try {
                    // The same JSON object is reused, and its duration is overwritten with the
                    // kept length for the second report.
                    json.put("duration", duration > dst ? String.valueOf(dst) : String.valueOf(duration));
                    ClickEventReporter.reportClickEvent(75,String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void checkSource(final Activity activity, final String path, ResultCallback5<Void> callback) {
        VideoShareDialog.show3(activity, path, callback);
    }

    public void stopSuspension(Activity activity, boolean save) {
        // Save video for cache
        if (save) FileUtils.delete(getInstance().store.getRecordPath(false));
        // Unregister activity watcher
        if (getInstance().getState() == 4) {
            // Reached only in state 4: the watcher is unregistered and the service is stopped.
            // With save true, the current record file has already been deleted above.
            if (watcher != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(watcher);
                watcher = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void resumeRecording(Activity activity, boolean tagReload, boolean freeze) {
        // Below Lollipop nothing happens. freeze forces state 2, so the resume goes ahead from any
        // earlier state.
        if (!getInstance().isSupported()) return;
        if (freeze) getInstance().state = 2;

        // Only in idle (2) or recorded (5) does it set needsReload, show the permission guide and
        // register the watcher, which happens once.
        if (getInstance().getState() == 2 || getInstance().getState() == 5) {
            needsReload = tagReload;
            new RecordPermissionGuide().showPermissionDialog(activity);
            if (watcher == null) getInstance().registerWatcher(activity);
        }
    }

    public void postDelayed(Runnable task, long duration) {
        handler.postDelayed(task, duration);
    }

    public void markFailed(String path) {
        store.setState(path, 1);
    }

    public boolean canStart() {
        final Activity topActivity = DeviceManager.getInstance().getActivity();
        // Starting requires the top activity to be the one held by the network switch, and the
        // state to be none or finished; each refusal shows a toast and returns false.
        if (topActivity != DeviceManager.getInstance().getNetworkSwitch().getActivity())
            UiHelper.showToast(ResUtils.string("m4399_record_msg_current_not_support"));
        else if (getState() == -1
                || getState() == 6)
            return true;
        else
            UiHelper.showToast(ResUtils.string("m4399_record_msg_already_started"));
        return false;
    }

    public void markFinished() {
        state = 6;
    }

    public void interruptSuspension(Activity activity) {
        //care about state to update suspension state immediately
        //exit from current activity, stop and save current recording video
        if (getInstance().getState() == 4) {
            // With needsReload, the recording is stopped and probed (state becomes 5), and the
            // action-4 release is posted at 200 ms, after the probe at 100 ms. Without it, the
            // watcher is removed and the service stopped. The toast below is shown in both cases.
            if (getInstance().needsReload) {
                getInstance().stopAndProbe(activity, store.getRecordPath(false));
                getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().stopService(activity);
                    }
                }, 200);
            } else getInstance().stopSuspension(activity, false);
            UiHelper.showToast(ResUtils.string("m4399_record_suspension_interrupt_save"));
        }

        //close suspension fragment and screen button listener
        SuspensionManager.getInstance().finishRecording();
    }

    public void saveRecording(final Activity activity) {
        StorageChecker checker = new StorageChecker();
        // The record menu opens only after the storage check succeeds; on failure nothing more
        // happens here.
        checker.checkStorage(activity, RecordManager.getInstance().store.getCacheDir(),
                new ResultCallback5<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) RecordMenuHelper.showRecordMenu(activity);
                    }
                });
    }

    /**
     * Other classes in this package assign the state field directly.
     */
    public synchronized int getState() {
        return state;
    }

    public void startSuspension(Activity activity) {
        // 修改录制状态按钮状态[进入录制状态]
        SuspensionManager.getInstance().toggle(true);
        //Start RecordService for recording screen
        Intent start = new Intent(activity, RecordService.class);
        // Action 1 runs first and sets up the projection and recorder; the same intent is then
        // re-sent as action 2, which checks storage and starts the recorder.
        start.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, start);

        start.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, start);
    }

    /**
     * Check if the record function is supported by system or not.
     */
    public boolean isSupported() {
        return BuildInfo.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
