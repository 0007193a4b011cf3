/*
 * Holds the payment flow's shared state in one process-wide instance: a running flag, the caller's
 * result callback and the current status. notifyCallback reports the current status at most once
 * per callback and clears running. onPayCancelled builds a status with code 1 and the cancelled
 * details, reports it, then discards it. Config, display state and pending coupons are all read
 * through the UserInfoObserver.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class PayStatusManager {
    private static final PayStatusManager instance = new PayStatusManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionManager.ResultCallback callback;
    private final UserInfoObserver dispatcher;
    private final StringCache cache;
    private BaseEntity payResult;
    private PayStatus payStatus;
    private boolean running;
    private boolean interrupted;

    private PayStatusManager() {
        dispatcher = new UserInfoObserver();
        cache = new StringCache();
    }

    public static PayStatusManager getInstance() {
        return instance;
    }

    public PayConfig getSnapshot() {
        return dispatcher.getConfig();
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void onPayCancelled() {
        if (running) {
            // This acts only while running, so a cancel after the result was already delivered
            // reports nothing.
            payStatus = new PayStatus(1).setDetails(ResUtils.string("m4399_ope_pay_status_cancelled_details"));
            notifyCallback();

            running = false;
            // Clearing the status makes getPayStatus return its fallback from then on.
            payStatus = null;
        }
    }

    public OrderHistoryCache getDisplayState() {
        synchronized (dispatcher) {
            return dispatcher.userConfig;
        }
    }

    public void reset() {
        dispatcher.refreshUser();
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public synchronized void notifyCallback() {
        Logger.debugFormat("*****************>>>>>: %s, %s, %s, %s", running, payResult, payStatus, this.callback == null);
        if (running) {
            // notify callback
            if (this.callback != null) {
                callback.onResult(payStatus.isSuccess(), payStatus.code, payStatus.details);
                //置空，避免重复回调
                this.callback = null;
            }
            running = false;
        }
    }

    public BaseEntity getPayResult() {
        return payResult;
    }

    public PayStatus getPayStatus() {
        // A null status yields a new status with code 9 and the null-failure details, so callers
        // never get null.
        return payStatus != null ? payStatus : new PayStatus(9).setDetails(ResUtils.string("m4399_ope_pay_status_failed_details_null"));
    }

    public List<Coupon> getPendingItems() {
        return dispatcher.userStore.data.coupons;
    }
}
