package cn.m4399.operate.video.record.container;

/**
 * The periodic storage check while recording, run on the service's executor: without room the
 * service stops and keeps what was recorded (ReportCallback).
 */
class ScheduleTask implements Runnable {
    final StartCallback startCallback;

    ScheduleTask(StartCallback startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public void run() {
        // The task keeps no state but its StartCallback, and every run hands a fresh
        // ReportCallback to the check.
        startCallback.service.checkRecordable(startCallback.checker, new ReportCallback(this));
    }
}
