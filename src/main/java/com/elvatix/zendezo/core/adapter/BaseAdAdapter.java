package com.elvatix.zendezo.core.adapter;

import android.os.SystemClock;

/**
 * Base of the channel adapters: a request is let through at most once per cooling time.
 */
public abstract class BaseAdAdapter {
    /**
     * -1 means no request has been let through yet.
     */
    private long lastRequestAt = -1;

    /**
     * True while the last request let through is less than coolingTime seconds ago; otherwise
     * this request is let through and starts a new cooling time.
     */
    protected boolean isCoolingDown(int coolingTime) {
        long now = SystemClock.elapsedRealtime();
        // With coolingTime 30, a last request at 100 000 ms and now 125 000 ms, 25 000 < 30 000,
        // so the request is still cooling. A coolingTime of 0 never cools.
        if (lastRequestAt >= 0 && now - lastRequestAt < coolingTime * 1000L) {
            return true;
        }
        lastRequestAt = now;
        return false;
    }

    /** The class of the channel's SDK that must be present for the adapter to run. */
    protected abstract String getSdkClassName();
}
