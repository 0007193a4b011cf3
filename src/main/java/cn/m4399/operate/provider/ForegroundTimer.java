/*
 * Polls at a fixed period, given in seconds, whether the app is in the foreground, and reports
 * each result to listeners. Polling runs on a single-thread scheduled pool; each result is posted
 * to a Handler, so all state handling happens on the main thread. A change of state is dispatched
 * to StateListeners, and every poll is passed to TickListeners. Foreground time builds up in
 * elapsed: a full period for each poll that stays in the foreground, and half a period whenever
 * the state flips either way. start must be called before any polling happens; later start calls
 * do nothing, and cancel stops the scheduled task.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.m4399.operate.AppUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Daemon for app's foreground state.
 */
public class ForegroundTimer {
    private final CopyOnWriteArrayList<TickListener> tickListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private boolean foreground;
    private boolean started;
    private final Handler handler;
    /**
     * Captured at construction, so the seconds-since count passed to ticks also includes any start
     * delay.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private final long period;

    /**
     * The elapsed time in foreground.
     */
    private long elapsed;
    private ScheduledFuture<?> tickFuture;

    /**
     * Constructor.
     *
     * @param period The period of check.(in seconds)
     */
    public ForegroundTimer(long period) {
        this.period = period;

        // Binding to the main looper means ForegroundCallback runs on the UI thread, whichever
        // thread did the polling.
        handler = new Handler(Looper.getMainLooper(), new ForegroundCallback());
    }

    private class StateCheckTask implements Runnable {
        @Override
        public void run() {
            // The message carries the poll result as a boxed Boolean in obj; the callback never
            // checks the message's what value.
            handler.obtainMessage(0xff, AppUtils.isForeground()).sendToTarget();
        }
    }

    private class ForegroundCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean isForeground = (boolean) msg.obj;
            if (isForeground != foreground) {
                // The flip happened at some point between two polls, so half a period is credited.
                // With a period of 10, moving into the background adds 5 to elapsed.
                elapsed += period / 2;
                dispatchState(isForeground ? AppState.APP_DID_BECOME_ACTIVE : AppState
                        .APP_WILL_RESIGN_ACTIVE);
                // Updated only after dispatch, so a listener that calls isForeground() inside
                // onStateChanged still sees the old state.
                foreground = isForeground;
            } else if (isForeground) {
                elapsed += period;
            }

            notifyTick(isForeground);
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }

    private void dispatchState(AppState state) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    private void notifyTick(boolean isForeground) {
        // Seconds since the timer was created
        long since = (SystemClock.elapsedRealtime() - startTime) / 1000;
        for (TickListener listener : tickListeners) {
            // Arguments are passed by position: the listener's foregroundTime receives elapsed,
            // and its elapsed parameter receives since.
            listener.onTick(isForeground, elapsed, since, period);
        }
    }

    /**
     * Cancel timer.
     */
    public void cancel() {
        Future future = tickFuture;
        if (null != future) {
            // Passing true interrupts a poll that is already running. started is not reset, so
            // start cannot resume polling after a cancel.
            future.cancel(true);
        }
    }

    /**
     * Start timer with delay.
     *
     * @param delay The delay time for starting timer.
     */
    public void start(long delay) {
        if (!started) {
            // Dispatched on the caller's thread, before any poll. Because foreground is then
            // assumed true, a first poll that finds the app in the foreground adds a full period.
            dispatchState(AppState.APP_DID_FINISH_LAUNCHING);

            foreground = true;
            // The first check runs after delay seconds, then one runs every period seconds.
            tickFuture = Executors.
                    newScheduledThreadPool(1).
                    scheduleAtFixedRate(
                            new StateCheckTask(), delay, period, TimeUnit.SECONDS);

            started = true;
        }
    }

    /**
     * Add the listener for app state changed.
     *
     * @param listener StateListener.
     */
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Add the tick listener.
     *
     * @param listener TickListener.
     */
    public void addTickListener(TickListener listener) {
        tickListeners.add(listener);
    }

    /**
     * Remove the #{TickListener}.
     *
     * @param listener TickListener.
     */
    public void removeTickListener(TickListener listener) {
        tickListeners.remove(listener);
    }

    /**
     * The app is in foreground?
     *
     * @return True is in foreground.
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Start daemon session immediately.
     */
    public void startNow() {
        start(0);
    }

    public interface StateListener {
        void onStateChanged(AppState appState);
    }

    public interface TickListener {
        void onTick(boolean foreground, long foregroundTime, long elapsed, long period);
    }

    /**
     * Stores the fixed threshold passed in; what onTick does with it is left to subclasses.
     */
    public abstract static class AbsoluteConditionTask implements TickListener {
        protected final long threshold;

        public AbsoluteConditionTask(long absCondition) {
            threshold = absCondition;
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), threshold);
        }
    }

    public abstract static class RelativeConditionTask implements TickListener {
        protected final long threshold;
        /**
         * Left for subclasses to advance on each tick and compare against threshold.
         */
        protected long progress;

        public RelativeConditionTask(long threshold) {
            this.threshold = threshold;
        }
    }

    public enum AppState {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE;
    }
}
