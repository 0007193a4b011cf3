/*
 * Routes requests away from failing hosts. Hosts are grouped into cycles, and redirectUrl rewrites
 * a URL to the host its cycle now uses. Three accepted failure reports on the host in use switch
 * the cycle to its next host. Each switch stores a restore time one hour ahead in a properties
 * file, which init reloads so that a restart keeps using the backup. A cycle returns to its first
 * host in one of two ways: redirectUrl finds the time passed (cycles without a check URL), or a
 * RestoreTask posted on the main thread gets a successful check. Reports and redirects do nothing
 * until init has run.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 域名恢复：
 * 使用循环队列来处理域名切换。
 * 一旦有对应域名请求多次失败，则切换至下一个，并记录恢复时间（切换时间 + 1h），保存至文件。
 * <p>
 * checkApi：
 * 1、有：到期后使用检测接口进行检测，检测成功后恢复，否则延长1h；
 * 2、无：依赖时间恢复。
 */
public class DomainRecovery {

    /**
     * Holds one cycle per row of allDomains, in the same order, so Index.i addresses this array.
     */
    DomainCycle[] cycles;
    /**
     * Must exist before the cycles are built, because DomainCycle's constructor can write to it.
     */
    RecoveryRecord record;
    /**
     * Fair lock that only removeRecord and loadRecords hold around properties access.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Bound to the main looper, so restore checks are posted to and run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each registered host to its cycle and position; a host listed twice keeps the last
     * Index that init puts.
     */
    private final Map<String, Index> domainIndexes = new ConcurrentHashMap<>();

    /**
     * Notified by reportFailure on every switch; set by init.
     */
    private DomainChangeListener listener;

    /**
     * 上报失败信息，失败次数达到阈值后切换域名
     */
    private void reportFailure(final String url, int code, Callback<Integer> callback) {
        // Before init both fields are null, so reports are dropped and counters stay unchanged.
        if (notReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        // Failures while the device has no network are not counted against the host.
        if (BuildInfo.isNetworkDown()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        // The callback filters the codes, so only codes it accepts reach the counter.
        if (host == null || !callback.check(code)) return;
        Index index = getIndex(host);
        if (index == null) return;

        // Reports for a host the cycle no longer uses are ignored, so late failures from an old
        // host cannot advance the cycle again.
        DomainCycle cycle = cycles[index.i];
        // 此 api host 未在使用 domain 中，忽略
        if (cycle.usingIndex != index.j) {
            log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }

        // 增加失败次数
        BrokenDomain broken = cycle.getDomain(index.j);
        broken.markBroken();
        log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);

        // bkThreshold is 3, so the third accepted report on the host in use switches the cycle;
        // after counts 1 and 2 the method returns here.
        if (!broken.isBroken()) return;
        // switchDomain clears the old host's count, so it needs three fresh reports if the cycle
        // comes back to it.
        BrokenDomain next = cycle.switchDomain();

        // 切换域名
        listener.onDomainChanged(host, next.domain);
    }

    final void log(String format, Object... args) {
        Logger.verbose(format, args);
    }

    private boolean notReady() {
        return cycles == null || record == null;
    }

    Index getIndex(String host) {
        return domainIndexes.get(host);
    }

    /**
     * Counts HTTP status codes of 400 and above, e.g. 404 counts and 302 does not.
     */
    public void reportHttpError(final String url, int code) {
        reportFailure(url, code, new Callback<Integer>() {
            @Override
            public boolean check(Integer code) {
                return code >= 400;
            }
        });
    }

    /**
     * 初始化域名预处理逻辑
     *
     * @param checkUrls 检测地址
     */
    public void init(String[][] allDomains, String[] checkUrls, String cacheDir,
                     DomainChangeListener listener) {

        // The record file sits in cacheDir, and the restore times loaded from it decide which host
        // each cycle starts on.
        this.listener = listener;

        File recorderFile = new File(cacheDir, "recovery_record.properties");
        FileUtils.ensureFile(recorderFile);
        this.record = new RecoveryRecord(recorderFile.getAbsolutePath());

        int len = allDomains.length;
        cycles = new DomainCycle[len];

        // Expired entries are removed from the file while loading, so only future restore times
        // reach the cycles.
        Map<String, Long> localRecords = record.loadRecords();
        for (int i = 0; i < len; i++) {
            String[] domainList = allDomains[i];
            // checkUrls may be shorter than allDomains; cycles past its end get a null check URL
            // and restore only by time.
            String checkUrl = checkUrls.length > i ? checkUrls[i] : null;

            cycles[i] = new DomainCycle(domainList, checkUrl, localRecords);

            // Fill api -> domain map.
            for (int j = 0; j < domainList.length; j++) {
                domainIndexes.put(domainList[j], new Index(i, j));
            }
        }
        log("[DomainRecovery] domain registered: %s\n", domainIndexes);
    }

    /**
     * Strings starting with http are parsed with URL and yield its host. Other strings that
     * contain a dot are returned whole as the host. Anything else, or a malformed URL, gives null.
     */
    String extractHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return (new URL(url)).getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts only codes below -12, e.g. -13 counts while -12 and 0 do not.
     */
    public void reportErrorCode(final String url, int code) {
        reportFailure(url, code, new Callback<Integer>() {
            @Override
            public boolean check(Integer code) {
                return code < -12;
            }
        });
    }

    /**
     * recordStatusCode, reportDomain, resolveUrl and buildUrl only delegate to reportHttpError,
     * reportErrorCode and redirectUrl.
     */
    public void recordStatusCode(String url, int code) { reportHttpError(url, code); }

    public void reportDomain(String domain, int code) { reportErrorCode(domain, code); }

    public String resolveUrl(String url) { return redirectUrl(url); }

    public String buildUrl(String url) { return redirectUrl(url); }

    /**
     * 获取重定向地址
     */
    public String redirectUrl(String url) {
        // Calls before init, unparsable URLs and unregistered hosts all return the URL unchanged.
        if (notReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        String host = extractHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        Index index = getIndex(host);
        if (index == null) return url;

        DomainCycle cycle = cycles[index.i];
        // broken is read before checkExpired, because checkExpired resets usingIndex to 0 while
        // the record to drop is keyed by the host in use before that reset.
        BrokenDomain broken = cycle.currentDomain();

        // 若此时恢复时间已到期，则直接恢复
        if (cycle.checkExpired()) {
            record.removeRecord(broken.domain);
            log("[DomainRecovery] restore domain directly: %s(%s)\n", broken.domain, url);
        }

        // 未恢复
        String shouldUseDomain = cycle.currentDomain().domain;
        // A URL built on any host of the cycle is steered to the current one, including a backup
        // host while the cycle is back on the primary.
        if (!shouldUseDomain.equals(host)) {
            // String.replace swaps every occurrence of the host text, including any in the path or
            // query.
            String fixedUrl = url.replace(host, shouldUseDomain);
            log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, fixedUrl);
            return fixedUrl;
        }
        return url;
    }

    /**
     * i is the cycle's row in allDomains and j the host's position within that row.
     */
    static class Index {
        int i, j;

        public Index(int i, int j) {
            this.i = i;
            this.j = j;
        }

        @Override
        public String toString() {
            return "Index{" +
                    "i=" + i +
                    ", j=" + j +
                    '}';
        }
    }

    /**
     * Failure counter for one host. Only switchDomain resets it, so scattered reports also add up.
     */
    static class BrokenDomain {
        final String domain;
        final int bkThreshold;
        int bkCount;

        BrokenDomain(String domain) {
            this.domain = domain;
            this.bkThreshold = 3;
            this.bkCount = 0;
        }

        /**
         * 增加失败次数
         */
        void markBroken() {
            bkCount++;
            System.out.printf("Domain broken: %s, %d\n", domain, bkCount);
        }

        boolean isBroken() {
            return bkCount >= bkThreshold;
        }

        void reset() {
            bkCount = 0;
        }

        @Override
        public String toString() {
            return "[" +
                    domain +
                    "', bkThreshold=" + bkThreshold +
                    ", bkCount=" + bkCount +
                    ']';
        }
    }


    /**
     * Ordered hosts of one cycle plus the index in use. Index 0 is the primary, and cancelRestore
     * always returns the cycle to it.
     */
    class DomainCycle {
        private final BrokenDomain[] domains;
        final String checkApi;
        int usingIndex = 0;
        /**
         * Long.MAX_VALUE means no restore is pending, so checkExpired stays false.
         */
        long restoreAt = Long.MAX_VALUE;
        boolean restorable = false;
        private Runnable restoreTask;

        /**
         * Starts on the primary unless a stored record names a later host. That host becomes the
         * one in use, and its check is scheduled for the remaining time; a record 20 minutes ahead
         * posts the check in 20 minutes.
         */
        public DomainCycle(String[] domains, String checkApi, Map<String, Long> localRecords) {
            int len = domains.length;
            this.domains = new BrokenDomain[len];
            this.checkApi = checkApi;

            for (int i = 0; i < len; i++) {
                String domain = domains[i];
                this.domains[i] = new BrokenDomain(domain);

                // 初始化离线策略数据
                if (i == 0 || !localRecords.containsKey(domain)) continue;
                // A stored record for the primary is ignored; with records for several hosts, the
                // last one wins.
                usingIndex = i;

                Long restoreAt = localRecords.get(domain);
                if (restoreAt != null) {
                    this.restoreAt = restoreAt;
                    long postDelay = restoreAt - System.currentTimeMillis();
                    scheduleRestore(postDelay);
                } else {
                    // 若未获取到缓存信息，则设置为默认, 1h
                    long postDelay = 3600 * 1000L;
                    this.restoreAt = System.currentTimeMillis() + postDelay;
                    scheduleRestore(postDelay);
                    // 保存离线策略数据
                    record.saveRecord(domain, this.restoreAt);
                }
            }
        }

        /**
         * Clears the pending time and any posted check but leaves the record file alone, so
         * callers remove the record themselves.
         */
        final void cancelRestore() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        BrokenDomain getDomain(int i) {
            return domains[i];
        }

        void scheduleRestore(long postDelay) {
            // Nothing is posted when the cycle has no check URL or already uses the primary; such
            // cycles depend on checkExpired.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) return;

            log("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    postDelay, checkApi, usingIndex);
            // Removing the old task first keeps at most one check posted per cycle.
            if (restoreTask != null) handler.removeCallbacks(restoreTask);
            restoreTask = new RestoreTask(DomainRecovery.this, this);

            handler.postDelayed(restoreTask, postDelay);
        }

        /**
         * Clears the failed host's count and moves to the next host, wrapping around; with two
         * hosts, index 1 goes to 0.
         */
        BrokenDomain switchDomain() {
            BrokenDomain brokenDomain = domains[usingIndex];
            brokenDomain.reset();

            this.usingIndex = (this.usingIndex + 1) % domains.length;
            // The record moves from the failed host to the new one with a time one hour ahead.
            // When the wrap lands on the primary, scheduleRestore posts nothing.
            BrokenDomain working = domains[usingIndex];

            // 计算最新恢复时间
            restoreAt = System.currentTimeMillis() + 3600 * 1000L;

            // 更新恢复时间点
            record.moveRecord(brokenDomain.domain, working.domain, restoreAt);

            // 更新如果在切换域名之前已经安排了 task，则将之前安排的 task 取消，在切换域名之后重新安排 task
            scheduleRestore(3600 * 1000L);

            log("[DomainRecovery] domain changed '%s' -> '%s'\n", brokenDomain.domain, working.domain);
            return working;
        }

        BrokenDomain currentDomain() {
            return domains[usingIndex];
        }

        /**
         * Returning true also resets the cycle through cancelRestore, which is why redirectUrl
         * reads currentDomain again afterwards.
         */
        boolean checkExpired() {
            // 时间到达：
            // 1、如果未提供 checkApi，直接恢复；否则仍使用当前激活的以等待恢复任务。
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                cancelRestore();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    public interface DomainChangeListener {
        /**
         * 域名改变了
         */
        void onDomainChanged(String prevDomain, String curDomain);
    }

    /**
     * Stores host-to-restore-time entries as strings in a properties file. When the file did not
     * exist at construction, properties stays null, every write is a no-op and loadRecords returns
     * an empty map.
     */
    class RecoveryRecord {
        private final String filePath;
        Properties properties;

        public RecoveryRecord(String filePath) {
            this.filePath = filePath;
            File file = new File(filePath);
            if (!FileUtils.exists(file)) return;
            properties = PropertiesUtils.load(file);
        }

        private boolean isLoaded() {
            return properties != null;
        }

        /**
         * Rewrites the whole file after each removal.
         */
        public void removeRecord(Object domain) {
            if (!isLoaded()) return;

            lock.lock();
            try {
                properties.remove(domain);
                PropertiesUtils.save(new File(filePath), properties);
            } finally {
                lock.unlock();
            }
        }

        void saveRecord(String domain, long restoreAt) {
            if (isLoaded()) {
                properties.put(domain, String.valueOf(restoreAt));
                PropertiesUtils.save(new File(filePath), properties);
            }
        }

        /**
         * Drops the old host's entry and stores the new host's time in a single file write.
         */
        void moveRecord(String oldDomain, String curDomain, long restoreAt) {
            if (isLoaded()) {
                properties.remove(oldDomain);
                properties.put(curDomain, String.valueOf(restoreAt));
                PropertiesUtils.save(new File(filePath), properties);
            }
        }

        public Map<String, Long> loadRecords() {
            Map<String, Long> hashMap = new ConcurrentHashMap<>();
            if (!isLoaded()) return hashMap;

            lock.lock();
            try {
                // 复制一份，遍历时可以删除已过期的记录
                Set<Object> keySet = new HashSet<>(properties.keySet());
                for (Object domain : keySet) {
                    String timeToRestore = (String) properties.get(domain);
                    if (null != timeToRestore) {
                        try {
                            long time = Long.parseLong(timeToRestore);
                            // 此处清除已恢复的时间点
                            if (time < System.currentTimeMillis()) {
                                // removeRecord takes the same lock again, which a reentrant lock
                                // allows, and rewrites the file once for each expired entry.
                                removeRecord(domain);
                            } else {
                                hashMap.put((String) domain, time);
                            }
                        } catch (NumberFormatException e) {
                            // An unparsable value is skipped and stays in the file.
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            return hashMap;
        }
    }
}
