package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * Reusable node holding an event and its subscription; instances are pooled to avoid allocations.
 */
final class PooledMessage {
    XEvent payload;

    Subscription listener;
    PooledMessage next;
    // Use a pool object for performance.
    private static final List<PooledMessage> pool = new ArrayList<>();

    private PooledMessage(XEvent payload, Subscription listener) {
        this.payload = payload;
        this.listener = listener;
    }

    /**
     * Returns an instance from the pool, or a new one if the pool is empty.
     */
    static PooledMessage obtain(Subscription listener, XEvent payload) {
        // Takes from the end of the list, so removal needs no shifting.
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                PooledMessage msg = pool.remove(size - 1);
                msg.payload = payload;
                msg.listener = listener;
                msg.next = null;
                return msg;
            }
        }
        return new PooledMessage(payload, listener);
    }

    /**
     * Clears the instance and puts it back to the pool.
     */
    static void recycle(PooledMessage msg) {
        // Cleared before pooling so pooled nodes hold no events or listeners. The caller must not
        // use msg afterwards.
        msg.payload = null;
        msg.listener = null;
        msg.next = null;
        synchronized (pool) {
            // Once 10000 nodes are pooled, extra ones are left to the garbage collector.
            if (pool.size() < 10000) {
                pool.add(msg);
            }
        }
    }
}
