/*
 * Throttles repeated requests with process-wide static state. The first checkServer call performs
 * a GET; once it succeeds, each later call either passes and starts a cooldown or is refused while
 * the cooldown runs. Each cooldown that completes adds one to failureCount, up to 3, so cooldowns
 * run 15, 20, 25 and at most 30 seconds. reset clears only the checked flag, not the cooldown or
 * failureCount.
 */
package cn.m4399.operate;

import result.Result;
import android.os.CountDownTimer;

import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;

public class RetryThrottle {
    private static boolean checked;
    private static int failureCount;
    private static int cooldownSeconds;
    private static CountDownTimer timer;
    private static boolean checking;

    public static void checkServer(final ResultCallback5<Void> callback) {
        if (checked) {
            notifyResult(callback);
        } else if (!checking) {
            checking = true;
            HttpRequestBuilder.get()
                    .setUrl("https://api.sdk.example/openapiv2/check.html")
                    .executeAsync(new ResultCallback5<Response>() {
                        @Override
                        public void onResult(Result<Response> result) {
                            checking = false;
                            if (result.isSuccess()) {
                                checked = true;
                                notifyResult(callback);
                            } else {
                                checked = false;
                                // A failed check still reports OK with a network-error toast;
                                // checked stays false, so the next call repeats the GET.
                                callback.onResult(Result.OK);
                                UiHelper.showToast(ResUtils.getStringRes("m4399_ope_network_error"));
                            }
                        }
                    });
        }
    }

    private static void notifyResult(ResultCallback5<Void> callback) {
        checked = true;
        // Refused while seconds remain or the timer object exists; the timer is cleared only in
        // onFinish.
        if (cooldownSeconds > 0 || timer != null) {
            callback.onResult(Result.FAILED);
            UiHelper.showToast(ResUtils.getStringRes("m4399_ope_main_retry_request_frequent"));
        } else {
            // A nonzero failureCount means an earlier cooldown has run out, so this passing call
            // also shows the request-error toast.
            if (failureCount > 0) {
                UiHelper.showToast(ResUtils.getStringRes("m4399_ope_request_error"));
            }
            startCooldown();
            callback.onResult(Result.OK);
        }
    }

    public static void reset() {
        checked = false;
    }

    private static void startCooldown() {
        // For example, failureCount 0 gives 15 seconds and failureCount 3 gives 30 seconds.
        cooldownSeconds = failureCount * 5 + 15;

        timer = new CountDownTimer(cooldownSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                cooldownSeconds--;
            }

            @Override
            public void onFinish() {
                if (failureCount < 3) {
                    // Capping at 3 limits the cooldown to 30 seconds.
                    failureCount++;
                }
                timer.cancel();
                // Clearing the timer reopens the gate for the next notifyResult.
                timer = null;
            }
        }.start();
    }
}
