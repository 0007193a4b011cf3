/*
 * Handles the answer to the action-2 storage check. With space and a recorder, it starts the
 * MediaRecorder, sets state 4 and schedules a ScheduleTask every ten minutes after a five-minute
 * delay. With no space or no recorder, or if starting throws, it tells the suspension UI that
 * recording has finished.
 */
package cn.m4399.operate.video.record.container;

import result.Result;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class StartCallback implements ResultCallback5<Void> {
    final RecordService service;
    final StorageChecker checker;

    StartCallback(RecordService service, StorageChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess() && service.recorder != null) {
            try {
                service.recorder.recorder.start();
                // Resets stopped so a later action 4 does a full stop instead of only releasing.
                service.stopped = false;
                // State 4: recording
                service.getManager().state = 4;
                // Start executor to check storage space scheduled
                service.executor.scheduleAtFixedRate(new ScheduleTask(this), 5, 10,
                        TimeUnit.MINUTES);
            } catch (Exception e) {
                //notify recording state
                SuspensionManager.getInstance().finishRecording();
                UiHelper.showToast(ResUtils.string("m4399_record_msg_error_recording"));
                e.printStackTrace();
            }
        } else SuspensionManager.getInstance().finishRecording();
    }
}
