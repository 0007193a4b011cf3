package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event bus's hub: the executor its background deliverers run on, and the final step of every
 * delivery, which hands a queued event to its subscriber.
 */
final class EventCenter {
    private static final EventCenter instance = new EventCenter();

    /**
     * Runs EventDispatchLoop and PostQueueRunner; threads are made as needed and kept 60 s.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();

    private EventCenter() {
    }

    static EventCenter getInstance() {
        return instance;
    }

    /**
     * Hands the message's event to its subscriber, unless the subscription was made inactive since
     * the event was queued, then returns the message to the pool.
     */
    void dispatch(PooledMessage message) {
        Subscription subscription = message.listener;
        XEvent event = message.payload;
        // Both fields are read before recycling, because the pool may hand the message out again
        // and overwrite them.
        PooledMessage.recycle(message);
        // The event is dropped when the subscription was cleared, made inactive or lost its
        // subscriber after queueing. A dropped event is only logged.
        if (subscription == null || !subscription.active || subscription.subscriber == null) {
            Logger.verboseObject("Dropped event " + event + " for " + subscription);
            return;
        }
        // Runs on whichever deliverer's thread called dispatch.
        subscription.subscriber.onEvent(event);
    }
}
