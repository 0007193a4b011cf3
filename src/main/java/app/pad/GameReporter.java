/*
 * Sends periodic reports while the game runs. After setReportUrl and setUid, startReporting
 * schedules a POST every 6 seconds, starting 6 seconds later, carrying the uid, a duration of 6
 * and GameBoxHelper.packageName. Each tick checks isReportBlocked first and skips only that round,
 * so reporting resumes once the network returns or the screen unlocks.
 */
package app.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class GameReporter {
    private String uid;
    private String reportUrl;

    private boolean isReportBlocked(Context context) {
        boolean inLockedScreen = ((KeyguardManager) context.getSystemService(
                Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        // 网络无效、锁屏且 uid 无效、或上报地址为空时不执行汇报
        return !SystemChecks.isNetworkAvailable()
                || (inLockedScreen && TextUtils.isEmpty(uid))
                || TextUtils.isEmpty(reportUrl);
    }

    void setReportUrl(final String url) {
        reportUrl = url;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    public void startReporting(final Context context) {
        // With no URL nothing is scheduled at all, so the URL must be set before this call.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isReportBlocked(context)) {
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("duration", String.valueOf(6));
                params.put("packag", GameBoxHelper.packageName);
                if (!TextUtils.isEmpty(reportUrl)) {
                    // executeBlocking runs on the scheduler's single thread, and fixed-rate runs
                    // do not overlap, so a slow request delays the following ticks.
                    HttpRequestBuilder.post()
                                      .setUrl(reportUrl)
                                      .addBodyParams(params)
                                      .executeBlocking();
                }
            }
        }, 6, 6, TimeUnit.SECONDS);
    }
}
