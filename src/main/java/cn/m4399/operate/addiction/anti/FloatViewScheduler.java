/*
 * While started, tells its listener every 5000 ms whether the app has left the foreground, which
 * drives AntiAddictionController's play counting; stop cancels all of its posts.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.provider.DeviceManager;

class FloatViewScheduler {
    private final DialogView listener;
    private final MainThreadScheduler timer = new MainThreadScheduler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onPauseChanged(!DeviceManager.getInstance().isForeground());
        }
    };

    FloatViewScheduler(final DialogView listener) {
        this.listener = listener;
    }

    void stop() {
        this.timer.cancelAll();
    }

    void start() {
        this.timer.postRepeatedForever(this.tick, 5000);
    }
}
