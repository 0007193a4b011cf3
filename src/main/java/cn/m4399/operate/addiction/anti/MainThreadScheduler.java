/*
 * Runs tasks on the main thread's looper whatever thread calls it, including repeated runs at a
 * fixed delay that can be cancelled by passing the task itself.
 */
package cn.m4399.operate.addiction.anti;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class MainThreadScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {
        }
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Runs task count times, each run delay ms after the previous one; for example, delay 1000 and
     * count 3 run it at about 1, 2 and 3 s. A delay of 0 or less runs it once right away, whatever
     * count is.
     */
    void postRepeated(final Runnable task, final long delay, int count) {
        if (count <= 0) {
            return;
        }
        if (delay <= 0) {
            handler.post(task);
            return;
        }

        // Posted with the task as its token, so removeCallback cancels the repetition too.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                task.run();
                postRepeated(task, delay, count - 1);
            }
        }, task, SystemClock.uptimeMillis() + delay);
    }

    void removeCallback(Runnable task) {
        handler.removeCallbacksAndMessages(task);
    }

    /**
     * Integer.MAX_VALUE repetitions at a 1000 ms delay last about 68 years.
     */
    void postRepeatedForever(Runnable task, long delay) {
        postRepeated(task, delay, Integer.MAX_VALUE);
    }
}
