package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Handler consumes {@link PooledMessage pooled messages} one-by-one with a flag to avoid
 * starving other messages in the UI queue.
 */
class BusHandler extends Handler implements EventListener {
    /**
     * Longest time in milliseconds one handleMessage run dispatches before yielding the looper.
     */
    private final int timeSliceMs;
    private final EventQueue queue;

    // Flag indicates whether an outstanding message is sent.
    private boolean posted;

    public BusHandler(Looper looper, int timeSliceMs) {
        super(looper);
        this.timeSliceMs = timeSliceMs;
        this.queue = new EventQueue();
    }

    @Override
    public void onEvent(Subscription sub, XEvent event) {
        PooledMessage msg = PooledMessage.obtain(sub, event);
        synchronized (this) {
            // Only one wakeup message is ever pending; later posts just enqueue.
            queue.offer(msg);
            if (!posted) {
                posted = true;
                if (!sendMessage(obtainMessage())) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        boolean drained = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                PooledMessage pm = queue.poll();
                if (pm == null) {
                    // Second poll under the lock so a post racing with the empty check is not lost
                    // before posted is cleared.
                    synchronized (this) {
                        pm = queue.poll();
                        if (pm == null) {
                            // cleared under the lock so a racing post sends a new wakeup
                            posted = false;
                            drained = true;
                            return;
                        }
                    }
                }
                EventCenter.getInstance().dispatch(pm);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                if (timeInMethod >= timeSliceMs) {
                    if (!sendMessage(obtainMessage())) {
                        Log.e("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    // will be set posted true by `finally`
                    return;
                }
            }
        } finally {
            // Stays true only when a follow-up message was sent, so an exception during dispatch
            // still clears it and lets the next post reschedule.
            if (!drained) {
                posted = rescheduled;
            }
        }
    }
}
