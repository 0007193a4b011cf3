/*
 * Finishes the startup check that LifecycleWatcher starts on resume. It clears the watcher's
 * checking flag, then either launches recording for the tracked activity, or reopens the record
 * menu, deletes the record file, shows a failure toast and returns the manager to idle (2).
 */
package cn.m4399.operate.video.record.container;

import result.Result;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;

class ResumeCheckCallback implements ResultCallback5<Void> {
    final LifecycleWatcher watcher;

    ResumeCheckCallback(LifecycleWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onResult(Result<Void> result) {
        watcher.checking = false;
        if (result.isSuccess()) {
            watcher.manager.launchService(watcher.activity);
        } else {
            RecordMenuHelper.showRecordMenu(watcher.activity);
            // Remove the recorded video if check failed.
            FileUtils.delete(watcher.manager.store.getRecordPath(false));
            UiHelper.showToast(ResUtils.string("m4399_record_container_sus_dynamic_load_failure"));
            watcher.manager.state = 2;
        }
    }
}
