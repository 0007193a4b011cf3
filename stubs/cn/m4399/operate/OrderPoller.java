/*
 * Stand-in for the order poller of the SDK's recharge module, which is not in this tree (nor are
 * its pay pages and order inquiry). The real one asks the pay server after the user's unfinished
 * orders; with no pay flow here there are no orders, so start2 and stop only track whether it
 * runs for the user it was made for. It takes the SDK's DeviceManager.
 */
package cn.m4399.operate;

class OrderPoller {
    private final Object provider;
    private boolean running;

    OrderPoller(Object provider) {
        this.provider = provider;
    }

    void start2() {
        running = provider != null;
    }

    void stop() {
        running = false;
    }
}
