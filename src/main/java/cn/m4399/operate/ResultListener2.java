package cn.m4399.operate;

/**
 * A subscriber of the event bus: it receives the events of its subscription.
 */
public interface ResultListener2 {
    /**
     * Receives only the events of this listener's own subscription.
     */
    void onEvent(XEvent event);
}
