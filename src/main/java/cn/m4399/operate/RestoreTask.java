/*
 * Runs on the main-thread handler when a cycle's restore delay ends. It sends an unsigned GET to
 * the cycle's check URL and lets CheckCallback restore the cycle or extend the wait.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * 恢复任务，检测 + 恢复
 */
class RestoreTask implements Runnable {
    final DomainRecovery owner;
    final DomainRecovery.DomainCycle cycle;

    RestoreTask(DomainRecovery owner, DomainRecovery.DomainCycle cycle) {
        this.owner = owner;
        this.cycle = cycle;
    }

    /**
     * Moves restoreAt one hour ahead and saves it under the host in use. It then posts this check
     * again in an hour, and scheduleRestore replaces any task already posted.
     */
    final void extendRestore() {
        String domain = cycle.currentDomain().domain;

        cycle.restoreAt = System.currentTimeMillis() + 3600 * 1000L;
        owner.record.saveRecord(domain, cycle.restoreAt);
        owner.log("[DomainCycle] extend domain %s to %s\n", domain, cycle.restoreAt);

        // 1h后再次检测
        cycle.scheduleRestore(3600 * 1000L);
    }

    @Override
    public void run() {
        String broken = cycle.currentDomain().domain;
        owner.log("[DomainCycle] check primary domain use %s\n", cycle.checkApi);

        // 执行检测
        HttpRequestBuilder.get()
                .setUrl(cycle.checkApi).setSignRequired(false)
                .executeAsync(new CheckCallback(this, broken));
    }
}
