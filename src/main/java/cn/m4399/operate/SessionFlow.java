package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ForegroundTimer;

/**
 * The game's session with the SDK behind SessionManager: start runs the SDK's start-up, whose
 * result reaches the listener that SessionManager holds; release stops the session's timed work
 * when the game leaves.
 */
class SessionFlow {
    static void start(Activity activity, OperateConfig config, SessionManager.LoginListener listener) {
        OperateSdk.start(activity, config);
    }

    /**
     * Stops the foreground timer, and with it the app-state heartbeat and the abnormal check.
     */
    static void release() {
        // release stops all of the session's timed work through this one timer.
        ForegroundTimer timer = DeviceManager.getInstance().getForegroundTimer();
        // With no timer, release does nothing, so it can be called before any start-up.
        if (timer != null) {
            timer.cancel();
        }
    }
}
