package cn.m4399.operate;

/**
 * A deliverer of the bus: takes an event for a subscription and hands it on, on its own thread
 * (BusHandler: the main looper; EventDispatchLoop and PostQueueRunner: the event center's executor),
 * to {@link EventCenter#dispatch(PooledMessage)}.
 */
interface EventListener {
    void onEvent(Subscription subscription, XEvent event);
}
