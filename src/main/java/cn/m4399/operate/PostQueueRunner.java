/*
 * Queues each event with its subscription as a pooled message and schedules itself on the event
 * center's executor. Each run takes at most one message from the queue and dispatches it.
 */
package cn.m4399.operate;

class PostQueueRunner implements Runnable, EventListener {
    private final EventQueue pending = new EventQueue();

    @Override
    public void onEvent(Subscription subscription, XEvent event) {
        PooledMessage pendingPost = PooledMessage.obtain(subscription, event);
        pending.offer(pendingPost);
        EventCenter.getInstance().executor.execute(this);
    }

    @Override
    public void run() {
        PooledMessage pendingPost = pending.poll();
        // A run that finds the queue empty only logs and returns.
        if (pendingPost == null) {
            Logger.verboseObject("No pending post available");
            return;
        }
        EventCenter.getInstance().dispatch(pendingPost);
    }
}
