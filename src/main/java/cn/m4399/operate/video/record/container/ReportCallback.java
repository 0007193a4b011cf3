/*
 * Result handler for the scheduled storage check: on failure it sets needsStop on the service and
 * stops it, so onDestroy marks the file and shows the low-storage dialog.
 */
package cn.m4399.operate.video.record.container;

import result.Result;
import cn.m4399.operate.ResultCallback5;

class ReportCallback implements ResultCallback5<Void> {
    final ScheduleTask task;

    ReportCallback(ScheduleTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (!result.isSuccess()) {
            // Stop service and just save the video before stopping
            task.startCallback.service.needsStop = true;
            task.startCallback.service.stopSelf();
        }
    }
}
