/*
 * A foreground service that owns the MediaProjection and the ScreenRecorder and carries out
 * numbered actions sent by intent. Action 1 creates the projection and a recorder bound to it and
 * sets state 3. Action 2 runs an async storage check whose StartCallback starts recording. Action
 * 3 stops the encoder but keeps its objects for later release, and action 4 releases everything
 * and stops the service. While recording, a single-thread executor rechecks storage on a schedule;
 * a failure sets needsStop and stops the service, and onDestroy then marks the file and shows a
 * low-storage dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import result.Result;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RecordService extends Service {
    /**
     * Set by a successful action 1 and cleared by action 4 or onDestroy; actions 3 and 4 and
     * StartCallback work directly on its recorder and virtualDisplay fields.
     */
    ScreenRecorder recorder;
    private MediaProjection projection;
    private NotificationManager notificationManager;
    /**
     * Chosen in startForegroundNotification and reused in onDestroy to cancel the same
     * notification.
     */
    private static int notificationId;
    /**
     * Created by each action 1; StartCallback schedules storage checks on it, and every stop path
     * shuts it down.
     */
    ScheduledThreadPoolExecutor executor;
    /**
     * Set by ReportCallback when a scheduled check fails; it makes onDestroy show the low-storage
     * dialog.
     */
    boolean needsStop;
    /**
     * True once action 3 has stopped the encoder, so action 4 only releases instead of stopping a
     * second time.
     */
    boolean stopped;

    static void startCapture(Activity activity, int res, Intent intent) {
        // Carries the capture result code and consent intent from the permission fragment;
        // obtainProjection reads them back under the same keys.
        Intent data = new Intent(activity, RecordService.class);
        data.putExtra("RecordService.KEY_PERMISSION_CODE", res);
        data.putExtra("RecordService.KEY_PERMISSION_DATA", intent);
        // Action 1: start the recorder
        data.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, data);
    }

    private void showInsufficientStorageDialog(Activity context, final String msg) {
        // A non-cancelable dialog; both the positive button and the close icon only dismiss it.
        BaseDialog.DialogBuilder builder =
                new BaseDialog.DialogBuilder().width(ResUtils.dimen(
                        "m4399_dialog_width_medium")).layout(ResUtils.layout(
                        "m4399_ope_insufficient_storage_space_dialog")).cancelable(false).positive(
                        ResUtils.string("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        new ContentDialog(context, builder) {
            @Override
            protected void onInitView() {
                // msg is parsed as HTML so the size inserted by onDestroy keeps its font color.
                setText(ResUtils.id("m4399_record_id_check_content"), Html.fromHtml(msg));
                setText(ResUtils.id("m4399_record_id_check_tip"),
                        getContext().getText(ResUtils.string("m4399_record_insufficient_storage_space_tip")));
                setClickListener(ResUtils.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }.show();
    }

    final RecordManager getManager() {
        return RecordManager.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // From Q on, the service is started as a foreground service.
    static void startServiceCompat(Context context, Intent intent) {
        // From Q on, the start goes through startForegroundService, which requires startForeground
        // to be called soon after; startProjection calls it first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else context.startService(intent);
    }

    final void checkRecordable(StorageChecker checker, ResultCallback5<Void> callback) {
        // A synchronous check of the cache dir's free space that answers SUCCESS or FAILURE at
        // once.
        final boolean enough = checker.hasEnoughSpace(getManager().store.getCacheDir());
        callback.onResult(enough ? Result.SUCCESS : Result.FAILURE);
    }

    @Override
    public void onDestroy() {
        // Teardown happens only if a recorder exists. The output path is read before the recorder
        // is dropped, so the file can still be marked and looked up.
        if (recorder != null) {
            String path = recorder.outputPath;
            recorder.stopRecording();
            recorder = null;
            projection.stop();
            projection = null;
            executor.shutdownNow();
            if (FileUtils.exists(path)) getManager().store.setState(path, 0);
            if (needsStop) {
                // After 400 ms on the main handler, the low-storage dialog opens on the current
                // top activity. The size is wrapped in a colored font tag and is 0 when the store
                // cannot find the file.
                getManager().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //notify recording finished
                        SuspensionManager.getInstance().finishRecording();
                        String total = getManager().store.formatSize(getManager().store.find(path) == null ? 0 : getManager().store.getSpaceInfo().getSize());
                        total = "<font color='#27c089'>" + total + "</font>";
                        String msg = getString(ResUtils.string("m4399_record_insufficient_storage_space_content"), total);
                        showInsufficientStorageDialog(DeviceManager.getInstance().getActivity(), msg);
                    }
                }, 400);
            }
        }
        if (notificationManager != null) {
            // Cancels the notification by its stored id; clearing the manager lets the next action
            // 1 build a new notification.
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // Back to idle unless already finished
        if (getManager().state != 6) {
            getManager().state = 2;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing action reads as -1 and matches no branch; a null intent skips all actions
            // as well.
            int action = intent.getIntExtra("RecordService.KEY_ACTION", -1);
            if (action == 1) {
                boolean success = startProjection(intent);
                // A new single-thread executor is made even when the projection fails; state moves
                // to 3 only on success.
                executor = new ScheduledThreadPoolExecutor(1);

                if (success) getManager().state = 3;
            } else if (action == 2) {
                // The check is async and answers StartCallback, which starts the recorder only if
                // there is space and a recorder exists.
                StorageChecker checker = new StorageChecker();

                checker.checkStorage(DeviceManager.getInstance().getActivity(),
                                getManager().store.getCacheDir(),
                                new StartCallback(this, checker));
            } else if (action == 3) {
                try {
                    // The surface is detached before MediaRecorder.stop so no more frames reach
                    // the encoder. Any exception, such as a null recorder or a stop with no data
                    // recorded, leaves stopped false, so action 4 will do a full stopRecording.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    stopped = true;
                    executor.shutdownNow();
                } catch (Exception e) {
                    stopped = false;
                    e.printStackTrace();
                }
            } else if (action == 4) {
                if (recorder != null) {
                    // After a successful action 3 only release is needed; otherwise stopRecording
                    // handles the whole stop.
                    if (stopped) {
                        recorder.virtualDisplay.release();
                        recorder.recorder.release();
                    } else {
                        recorder.stopRecording();
                    }
                    recorder = null;
                    projection.stop();
                    projection = null;
                    executor.shutdownNow();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // The base Service result lets the system restart the service with a null intent, which
        // the check above covers.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean startProjection(final Intent intent) {
        // The notification comes first, so startForeground is called even when obtaining the
        // projection fails.
        startForegroundNotification();
        MediaProjection projection = obtainProjection(intent);
        if (projection != null) {
            try {
                // Output goes to the store's record path; any exception stops the service and
                // returns false, leaving the state unchanged.
                recorder = new ScreenRecorder(getApplicationContext()).setOutputPath(
                        getManager().store.getRecordPath(true)).startRecording(projection);
                // Encoder errors are only reported by toast and log; the state is not changed.
                recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        UiHelper.showToast(ResUtils.string("m4399_record_msg_error_recording"));
                        Logger.errorAlways(ResUtils.format(ResUtils.string(
                                "m4399_record_msg_cap_error_recording"), what, extra));
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        return false;
    }

    private MediaProjection obtainProjection(Intent intent) {
        // The projection is made once per service instance and then reused; a missing result code
        // defaults to -1.
        if (projection == null) {
            Intent x = intent.getParcelableExtra("RecordService.KEY_PERMISSION_DATA");
            int res = intent.getIntExtra("RecordService.KEY_PERMISSION_CODE", -1);

            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = projectionManager.getMediaProjection(res, x);
        }

        return projection;
    }

    private void startForegroundNotification() {
        // Runs once per service instance, until onDestroy clears the manager.
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Prepare for Oreo creating the foreground notification.
            CharSequence appName;

            // A fallback title in case looking up the app label throws.
            appName = getString(ResUtils.string("m4399_record_ntf_title_fallback"));
            try {
                appName = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignore) {
            }

            Notification notification = null;
            // nextInt(8999) gives 0 to 8998, so the id falls between 4399 and 13397; from O on, it
            // also serves as the channel id.
            notificationId = 4399 + new Random().nextInt(8999);
            String cid = String.valueOf(notificationId);
            // From O on, a notification must name an existing channel, so a channel with the same
            // id is created alongside it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification =
                        new Notification.Builder(this, cid).setSmallIcon(ResUtils.drawable(
                                "m4399_ope_share_gamebox_icon"))
                                .setContentTitle(appName)
                                .setContentText(getString(ResUtils.string("m4399_record_ntf_content")))
                                .build();
                NotificationChannel notificationChannel =
                        new NotificationChannel(cid, appName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Below O there are no channels, but startForeground still needs a notification.
                notification = new Notification.Builder(this)
                        .setSmallIcon(ResUtils.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(getString(ResUtils.string("m4399_record_ntf_content")))
                        .build();
            }

            // Start notification foreground to run in background.
            startForeground(notificationId, notification);
        }
    }
}
