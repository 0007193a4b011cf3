/*
 * Handles the result of a RestoreTask check. On success the domain cycle goes back to its first
 * host and its saved record is dropped. On failure the restore is pushed back another hour.
 */
package cn.m4399.operate;

import result.Result;
import cn.m4399.operate.support.network.Response;

class CheckCallback implements ResultCallback5<Response> {
    final RestoreTask task;
    final String domain;

    CheckCallback(RestoreTask task, String domain) {
        this.task = task;
        this.domain = domain;
    }

    @Override
    public void onResult(Result<Response> result) {
        // 检测成功，恢复；
        if (result.isSuccess()) {
            // cancelRestore resets usingIndex to 0, so the log below prints the first host.
            task.cycle.cancelRestore();
            task.owner.record.removeRecord(domain);
            task.owner.log("[DomainCycle] restored '%s'->'%s' after check",
                    domain, task.cycle.currentDomain().domain);
        } else {
            task.extendRestore();
        }
    }
}
