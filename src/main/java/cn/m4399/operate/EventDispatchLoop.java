/*
 * Serialises event delivery: onEvent queues each event, and a single run loop on the EventCenter
 * executor drains the queue and dispatches events in order. The running flag, read and written
 * under the object's lock, ensures at most one loop is submitted at a time. The loop exits after a
 * poll timeout with an empty queue, and the next event submits it again.
 */
package cn.m4399.operate;

final class EventDispatchLoop implements Runnable, EventListener {
    private final EventQueue queue = new EventQueue();
    private volatile boolean running;

    @Override
    public void onEvent(final Subscription subscription, final XEvent xEvent) {
        PooledMessage msg = PooledMessage.obtain(subscription, xEvent);
        synchronized (this) {
            queue.offer(msg);
            // Checking and setting running under the same lock as the exit path means each event
            // either wakes an existing loop or starts a new one.
            if (!running) {
                running = true;
                EventCenter.getInstance().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean idle = false;
        try {
            for (; ; ) {
                PooledMessage current = queue.pollWithTimeout(1000);
                if (null == current) {
                    synchronized (this) {
                        // Verify again to ensure that no tasks are missed.
                        current = queue.poll();
                        if (null == current) {
                            running = false;
                            idle = true;
                            return;
                        }
                    }
                }
                EventCenter.getInstance().dispatch(current);
            }
        } catch (InterruptedException e) {
            Logger.verbose(Thread.currentThread().getName() + " was interrupted", e);
        } finally {
            // Covers an interrupt or an exception thrown from dispatch, so the next onEvent can
            // start a new loop; after a normal idle exit running is already false.
            if (!idle) {
                synchronized (this) {
                    running = false;
                }
            }
        }
    }
}
