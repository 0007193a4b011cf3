/*
 * After a cache trim reports success, deletes the untrimmed source file and marks the trimmed
 * output in the manager's store with state 2; a failed trim changes nothing.
 */
package cn.m4399.operate.video.record.container;

import result.Result;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback5;

class CacheSaveCallback implements ResultCallback5<Void> {
    final CacheSaveTask task;

    CacheSaveCallback(CacheSaveTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            FileUtils.delete(task.sourcePath);
            task.manager.store.setState(task.outputPath, 2);
        }
    }
}
