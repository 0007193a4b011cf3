/*
 * Tracks how long a logged-in user plays in the foreground and drives the anti-addiction heartbeat
 * and popups from that time. FloatViewScheduler calls onPauseChanged every 5 seconds with the
 * background state. Each counted foreground tick adds stepSeconds to both counters and to the
 * stored daily total, and it posts tick, a heartbeat, when the elapsed count crosses the checker's
 * interval. AntiHeartbeat and AntiDialogController call back through the DialogView methods to
 * show popups, start a countdown or stop counting. init must run first, because most methods use
 * dialogs and checker without a null check; restart pairs destroy with startWatch, and the
 * counters sit at -1 while stopped.
 */
package cn.m4399.operate.addiction.anti;

import android.text.TextUtils;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.ImagePopupModel;
import cn.m4399.operate.DoubleImagePopupModel;
import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeConfig;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.account.LoginResults;
import app.faceverify.FaceVerifyInfo;
import app.faceverify.SimplePopup;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the DialogView for its own AntiDialogController, AntiHeartbeat and FloatViewScheduler,
 * each of which init builds with this.
 */
public class AntiAddictionController implements DialogView {
    /**
     * Main-thread queue for heartbeat posts and countdown tasks; startWatch empties it with
     * cancelAll before the counters restart.
     */
    private final MainThreadScheduler timer = new MainThreadScheduler();

    private AntiDialogController dialogs;
    private AntiHeartbeat checker;
    /**
     * Written by onPauseChanged and read by CountDownTask, which skips its runs while this is
     * true, so the countdown freezes while the app is in the background.
     */
    private boolean paused;

    /**
     * Both counters are set to 1 by startWatch and to -1 by stopCounting, stopFloat and destroy;
     * only onPauseChanged moves them forward.
     */
    private int remainSeconds = 1;
    private int elapsedSeconds = 1;

    // Seconds added to the counters on each tick.
    private int stepSeconds = 5;

    private FloatViewScheduler floatScheduler;
    /**
     * The single live countdown; startCountDown cancels it before it is replaced.
     */
    private CountDownTask pendingTask;

    /**
     * Does nothing before init or without a logged-in user; otherwise takes the user's uid, restarts
     * the float scheduler, drops pending timer posts and resets both counters, posting a heartbeat
     * at once only when asked.
     */
    private void startWatch(final boolean checkImmediately) {
        if (checker == null || !checker.checkUidChanged()) {
            return;
        }

        Logger.debugObject("start watch");

        // Starts the 5-second foreground poll that advances the counters through onPauseChanged.
        floatScheduler.start();
        // Drops heartbeat and countdown posts left over from the previous session.
        timer.cancelAll();
        remainSeconds = 1;
        elapsedSeconds = 1;
        // Without this, the first heartbeat waits until the elapsed count next crosses the
        // interval.
        if (checkImmediately) {
            timer.post(tick);
        }
    }

    @Override
    public void cancelCountDown() {
        // cancel also sets finished, so a run that is already queued on the timer returns without
        // effect.
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }
    }

    @Override
    public void onManualCheckDialogShow(final ImagePopupModel image, final Map<String, Object> extra) {
        boolean shouldShow = true;
        // Each popup kind has its own key per uid, so onlyFirst shows it once per uid on this
        // install; the flag is saved as true on every call, whether or not the popup was shown.
        if (image.onlyFirst) {
            final String key = DeviceManager.getInstance().getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            final boolean showed = SharedPrefs.getBoolean(key, false);
            // Show and record to persist.
            shouldShow = !showed;
            SharedPrefs.saveBoolean(key, true);
        }

        Logger.debugFormat("onManualCheckDialogShow->show=%s,dialog=%s", shouldShow, image);
        if (shouldShow) {
            dialogs.showImagePopup(image, extra, null);
        }
    }

    @Override
    public void onPopupWaiting(final boolean waitingForPopup) {
        dialogs.setLoginMode(waitingForPopup);
    }

    @Override
    public void stopCounting() {
        cancelCountDown();

        // The value -1 marks the counters as stopped until startWatch sets them back to 1.
        remainSeconds = -1;
        elapsedSeconds = -1;
        checker.reset();
    }

    @Override
    public void onPauseChanged(final boolean stopped) {
        this.paused = stopped;
        // Only foreground ticks count, and none count while a check is handled (see setChecking)
        // or while the checker's dialog is showing.
        if (!stopped) {
            if (!checker.handled && !this.checker.dialogShowing) {
                remainSeconds += stepSeconds;
                elapsedSeconds += stepSeconds;

                // Save checking time.
                AntiPrefs.increaseCount(checker.getUid(), this.stepSeconds);

                // Fires once each time elapsedSeconds passes a multiple of interval. With an
                // interval of 60, the count runs 1, 6, ..., 56, 61, and 61 % 60 = 1 < 5 posts the
                // heartbeat. The interval must be nonzero here.
                if (this.elapsedSeconds % this.checker.interval < stepSeconds) {
                    // Need to check.
                    timer.post(this.tick);
                }
            }
        }
    }

    @Override
    public int getRemainSeconds() {
        return this.remainSeconds;
    }

    @Override
    public void startCountDown(final NoticeConfig service, final Map<String, Object> extra, final PopupConfig2.CountdownConfig config,
                               final int remain) {
        if (pendingTask != null) {
            pendingTask.cancel();
        }

        // The new task runs every 5000 ms and takes 5 seconds off its remain on each run, which
        // matches the counters' step.
        pendingTask = new CountDownTask(config, service, extra, remain);
        timer.postRepeatedForever(this.pendingTask, 5000);
    }

    @Override
    public void resetElapsed() {
        // Restarts the interval measure from the same value of 1 that startWatch uses;
        // remainSeconds is left unchanged.
        elapsedSeconds = 1;
    }

    @Override
    public void onFVStatusDialogShow(final FaceVerifyInfo dialog, final Map<String, Object> extra) {
        boolean shouldShow = true;
        if (dialog.onlyFirst) {
            final String key = DeviceManager.getInstance().getUser().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            final boolean showed = SharedPrefs.getBoolean(key, false);
            // Show and record to persist.
            shouldShow = !showed;
            SharedPrefs.saveBoolean(key, true);
        }

        Logger.debugFormat("onFVStatusDialogShow->show=%s,dialog=%s", shouldShow, dialog);
        if (shouldShow) {
            dialogs.showNoticeDialog(dialog, extra);
        }
    }

    @Override
    public void closeDialogs() {
        dialogs.hideGuide();
    }

    @Override
    public void requestCheck(final Map<String, Object> extra) {
        this.checker.finishPending(extra);
    }

    @Override
    public void onProgressPopupShow(final PopupConfig dialog, final Map<String, Object> extra) {
        this.dialogs.showGuide(dialog, extra);
    }

    @Override
    public void onAntiAuthDialogShow(final DoubleImagePopupModel image, final Map<String, Object> extra) {
        boolean shouldShow = true;
        if (image.onlyFirst) {
            final String key = DeviceManager.getInstance().getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            final boolean showed = SharedPrefs.getBoolean(key, false);
            // Show and record to persist.
            shouldShow = !showed;
            SharedPrefs.saveBoolean(key, true);
        }

        Logger.debugFormat("onAntiAuthDialogShow->show=%s,dialog=%s", shouldShow, image);
        if (shouldShow) {
            dialogs.showDoubleImagePopup(image, extra, null);
        }
    }

    @Override
    public void onBubbleShow(final Announcement flow, final Map<String, Object> extra) {
        Logger.debugFormat("onBubbleShow->=%s", flow);
        // Bubbles with empty content are dropped.
        if (TextUtils.isEmpty(flow.content)) {
            return;
        }

        this.dialogs.showBubble(flow, extra);
    }

    @Override
    public void onDialogShow(final NoticeConfig dialog, final Map<String, Object> extra) {
        boolean shouldShow = true;
        if (dialog.onlyFirst) {
            final String key = DeviceManager.getInstance().getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            final boolean showed = SharedPrefs.getBoolean(key, false);
            // Show and record to persist.
            shouldShow = !showed;
            SharedPrefs.saveBoolean(key, true);
        }

        Logger.debugFormat("onDialogShow->show=%s,dialog=%s", shouldShow, dialog);
        if (shouldShow) {
            dialogs.showDialog(dialog, extra);
        }
    }

    @Override
    public void onPopupBubbleShow(final SimplePopup flow, final Map<String, Object> extra) {
        Logger.debugFormat("onBubbleShow->=%s", flow);
        if (TextUtils.isEmpty(flow.content)) {
            return;
        }

        this.dialogs.showTopBubble(flow, extra);
    }

    public void checkUser(final UserModel user, final ResultCallback5<PopupConfig2> callback) {
        this.checker.startForUser(user, callback);
    }

    public void verifyUser(final UserModel user, final boolean remind, final boolean progress,
                           final ResultCallback5<PopupConfig2> callback) {
        // A success code, as LoginResults judges it, pushes the user's validity and data into
        // OperateSdk before the caller gets the result; every result, success or not, is then
        // forwarded unchanged.
        this.checker.startWithFlags(user, remind, progress, new ResultCallback5<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                if (LoginResults.isSuccessCode(result)) {
                    OperateSdk.updateUser(user.isValid(), user.toUser());
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * The login check, under the login flow's name: checkUser.
     */
    public void loadPopups(final UserModel user, final ResultCallback5<PopupConfig2> callback) {
        checkUser(user, callback);
    }

    /**
     * verifyUser, under the names that the account and user-center pages use.
     */
    public void check(final UserModel user, final boolean remind, final boolean progress,
                      final ResultCallback5<PopupConfig2> callback) {
        verifyUser(user, remind, progress, callback);
    }

    /**
     * Another name for check.
     */
    public void requestPopupConfig(final UserModel user, final boolean remind, final boolean progress,
                                   final ResultCallback5<PopupConfig2> callback) {
        verifyUser(user, remind, progress, callback);
    }

    /**
     * Sets checker.handled, the flag that stops onPauseChanged from counting.
     */
    public void setVerified(final boolean checking) {
        setChecking(checking);
    }

    /**
     * Starts the watch afresh once the startup popups or a check are done, or after a popup is
     * left; with no user logged in it only stops the watch.
     */
    public void proceed() {
        restart(false);
    }

    public void refresh() {
        restart(false);
    }

    public void reset() {
        restart(false);
    }

    /**
     * Stops the watch and closes the popups, as the game is left.
     */
    public void release() {
        destroy();
    }

    public void clearLogin() {
        destroy();
    }

    public void setChecking(final boolean checking) {
        // While handled is true, onPauseChanged neither counts nor posts heartbeats;
        // releaseDialogs clears it, and the countdown's zero step sets it.
        this.checker.handled = checking;
    }

    public void restart(final boolean immediately) {
        // destroy runs first, so the old float poll and countdown stop before startWatch may start
        // new ones.
        this.destroy();
        this.startWatch(immediately);
    }

    /**
     * Works like destroy, but it keeps the dialogs open and leaves the checking flag as it is.
     */
    public void stopFloat() {
        // The scheduler is null only before init.
        if (this.floatScheduler == null) {
            return;
        }

        this.floatScheduler.stop();
        this.cancelCountDown();
        remainSeconds = -1;
        elapsedSeconds = -1;
        checker.reset();
    }

    public void destroy() {
        Logger.debugObject("anti destroy");

        if (this.floatScheduler == null) {
            return;
        }

        this.floatScheduler.stop();
        this.releaseDialogs();
        this.cancelCountDown();
        remainSeconds = -1;
        elapsedSeconds = -1;
        checker.reset();
    }

    public void releaseDialogs() {
        if (this.dialogs != null) {
            this.dialogs.releaseAll();
        }
        // Clearing handled lets counting resume once the popups are gone.
        this.setChecking(false);
    }

    public void init() {
        // Prepare for preference.
        final String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        // On the first init of a new calendar day (in the device time zone) there is no count
        // stored for today. In that case, every AntiPrefs value is wiped, including earlier days'
        // play time, and today is marked with 1 so that later inits on the same day keep what is
        // stored.
        if (AntiPrefs.getCount(today) == 0) {
            AntiPrefs.clearAll();
            AntiPrefs.setCount(today, 1);
        }

        // All three call back into this controller, and they must exist before restart, checkUser
        // or any DialogView callback is used.
        this.dialogs = new AntiDialogController(this);
        this.checker = new AntiHeartbeat(this);
        this.floatScheduler = new FloatViewScheduler(this);
    }

    /**
     * Counts remain down by 5 on each 5-second run, shows the bubble set for each moment it
     * reaches and, at zero, shows the final notice dialog.
     */
    private class CountDownTask implements Runnable {
        private final PopupConfig2.CountdownConfig countdown;
        private final NoticeConfig notice;
        private final Map<String, Object> params;
        private boolean finished;
        private int remain;

        private CountDownTask(PopupConfig2.CountdownConfig countdownConfig, NoticeConfig noticeConfig, Map<String, Object> extra, int initialRemain) {
            countdown = countdownConfig;
            notice = noticeConfig;
            remain = initialRemain;
            params = extra;
        }

        /**
         * Returns the threshold whose window (threshold - 5, threshold] holds remain, 0 once
         * remain is at or below zero, and -1 otherwise. For thresholds [60, 30], remain 60 or 58
         * gives 60, remain 45 gives -1, and remain 0 or -3 gives 0.
         */
        private int matchThreshold(int remain, List<Integer> thresholds) {
            if (remain <= 0) {
                return 0;
            }

            for (Integer threshold : thresholds) {
                if (remain > threshold - 5 && remain <= threshold) {
                    return threshold;
                }
            }
            return -1;
        }

        private void cancel() {
            finished = true;
            remain = 0;
            timer.removeCallback(this);
        }

        @Override
        public void run() {
            if (finished) {
                return;
            }

            if (paused) {
                return;
            }

            // The decrement sits inside the log argument, so this is the only place where remain
            // goes down; it must stay in place if the logging changes.
            Logger.debugFormat("count down remain =%s", remain -= 5);

            final int threshold = matchThreshold(remain, countdown.moments);
            if (threshold > 0) {
                final Announcement flow = countdown.popupsByMoment.get(threshold);
                if (flow != null) {
                    dialogs.showBubble(flow, params);
                }
            } else if (threshold == 0) {
                setChecking(true);
                dialogs.showDialog(notice, params);
                finished = true;
            }
        }
    }

    /**
     * Posted by startWatch and onPauseChanged to start a single heartbeat request.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            checker.startHeartbeat();
        }
    };
}
