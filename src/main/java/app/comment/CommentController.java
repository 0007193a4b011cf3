/*
 * Decides whether and when to show the comment dialog. checkAndPrompt first asks the server
 * whether the user has already commented. If not, it fetches the config, filters it against the
 * "date,count" records in SharedPrefs, and starts a ForegroundTimer whose task fires after
 * config.cycle. At the threshold the timer stops and the comment state is checked again, and the
 * dialog opens only if that check does not succeed. The fields config, timer and
 * absoluteConditionTask are shared by these async callbacks. stopTimer clears the timer and the
 * user observer, and any UserModel notification delivered to update stops the countdown.
 */
package app.comment;

import android.text.TextUtils;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ForegroundTimer;
import cn.m4399.operate.provider.ForegroundTimer.AbsoluteConditionTask;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;

import result.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 二次体验控制器。
 */
public class CommentController implements Observer {
    /**
     * Config of the countdown that is running or waiting; resumePrompt reads it and the tick task
     * clears it once the threshold is reached.
     */
    private CommentConfig config;
    private AbsoluteConditionTask absoluteConditionTask;
    private ForegroundTimer timer;
    /**
     * checkAndPrompt starts a countdown only while this is false; resumePrompt always resets it to
     * false.
     */
    private boolean pending;

    private void fetchComment(String type, final ResultCallback5<CommentConfig> callback) {
        // The request body is the device params plus the user's state and the given type, which
        // checkAndPrompt passes as "2".
        Map<String, String> commentParams = DeviceManager.getInstance().getDeviceParams();
        commentParams.put("state", DeviceManager.getInstance().getUser().state);
        commentParams.put("type", type);
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/comment.html")
                .addBodyParams(commentParams)
                .executeAsyncTyped(CommentConfig.class, new ResultCallback5<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        callback.onResult(result);
                    }
                });
    }

    private boolean isExperienceLimitReached(CommentConfig config) {
        if (config == null) {
            return false;
        }

        boolean reached = false;

        // The record is "date,count". The limit is reached only when the date is today and count
        // >= config.times. Example: today's date with count 3 and times 3 gives true; the same
        // count under an earlier date gives false, so the count restarts each day.
        String experienceLimit = SharedPrefs.getString(
                "key_comment_experience_again_times", "");
        if (!TextUtils.isEmpty(experienceLimit)) {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (experienceLimit.split(",")[0].equals(date)) {
                reached = Integer.parseInt(experienceLimit.split(",")[1]) >= config.times;
            }
        }

        return reached;
    }

    /** @return 是否达到不提示上限 */
    private boolean isNotPromptLimitReached(CommentConfig config) {
        boolean promptLimit = false;

        String date;
        // Any record dated today blocks the prompt, so "not again" silences it for the rest of
        // that day. On a later day it blocks only once the count reaches config.totalTimes.
        // Example: count 2 with totalTimes 3 from an earlier day returns false.
        String notPromptTimeRecord = SharedPrefs.getString(
                "key_comment_not_prompt_times", "");
        if (!TextUtils.isEmpty(notPromptTimeRecord)) {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (notPromptTimeRecord.split(",")[0].equals(date)) {
                promptLimit = true;
            } else {
                if (Integer.parseInt(
                        notPromptTimeRecord.split(",")[1]) >= config.totalTimes) {
                    promptLimit = true;
                }
            }
        }

        return promptLimit;

    }

    public void checkAndPrompt() {
        // Nothing is requested when the init state has comment prompting switched off.
        if (!DeviceManager.getInstance().getInitState().comment.enabled) {
            return;
        }

        checkCommentState(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) { // 已经评论，不需要再开始计时
                    return;
                }

                // Reached when the check reports no comment yet or the request failed.
                fetchComment("2", new ResultCallback5<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        // A config arriving after the user became invalid is dropped.
                        if (!DeviceManager.getInstance().getUser().isValid()) {
                            return;
                        }

                        if (result.isSuccess()) {
                            CommentConfig config = result.getData();
                            if (isNotPromptLimitReached(config)) {
                                return;
                            }

                            if (isExperienceLimitReached(config)) {
                                return;
                            }

                            // The config is stored even when pending holds back the countdown, so
                            // resumePrompt can start it later.
                            CommentController.this.config = config;
                            if (!pending) {
                                // 真正开始记录二次体验的时延
                                startCountdown(config);
                            }
                        }
                    }
                });
            }
        });
    }

    /** 请求用户是否已经评论过游戏 */
    void checkCommentState(final ResultCallback5<Void> callback) {
        // The callback gets a Result built from the response's code, boolean "result" and message,
        // and callers treat success as "already commented". A failed request or missing JSON gives
        // Result.FAILURE.
        Map<String, String> commentCheckParams = DeviceManager.getInstance().getDeviceParams();
        commentCheckParams.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/comment-check.html")
                .addBodyParams(commentCheckParams)
                .executeAsync(new ResultCallback5<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        JSONObject json = result.isSuccess() ? result.getData().toJson() : null;
                        if (json != null) {
                            int code = json.optInt("code");
                            boolean resultFlag = json.optBoolean("result");
                            String message = json.optString("message");
                            callback.onResult(new Result<Void>(code, resultFlag, message));
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }

    /**
     * Called by the dialog's dismiss when cycle is 0. It returns early once today's limit is
     * reached. Otherwise, if a config is held, it rechecks the comment state and restarts the
     * countdown when that check does not succeed.
     */
    void resumePrompt() {
        if (isExperienceLimitReached(this.config)) {
            return;
        }

        if (this.config != null) {
            checkCommentState(new ResultCallback5<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (!result.isSuccess()) {
                        startCountdown(CommentController.this.config);
                    }
                }
            });
        }

        pending = false;
    }

    void stopTimer() {
        DeviceManager.getInstance().removeUserObserver(this);

        // The observer is removed on every call, even without a timer, so a repeated call only
        // unregisters again.
        if (timer == null || absoluteConditionTask == null) {
            return;
        }

        timer.cancel();
        timer.removeTickListener(absoluteConditionTask);

        timer = null;
        absoluteConditionTask = null;
    }

    void startCountdown(final CommentConfig config) {
        // Any running countdown is stopped first, so at most one timer and task exist at a time.
        stopTimer();

        DeviceManager.getInstance().addUserObserver(this);

        this.config = config;

        timer = new ForegroundTimer(1);// 1 秒计时器
        // config.cycle becomes the task's threshold, compared with elapsedTimes on every tick of
        // the timer built above.
        absoluteConditionTask = new AbsoluteConditionTask(config.cycle) {
            @Override
            public void onTick(boolean isMaterialized,
                               long timesMaterialized,
                               long elapsedTimes,
                               long timesTickCalled) {
                // After stopTimer here the threshold check below still runs for this tick.
                if (!DeviceManager.getInstance().getUser().isValid()) {
                    stopTimer();
                }

                if (elapsedTimes >= this.threshold) {
                    stopTimer();

                    // The state is rechecked at the deadline because the user may have commented
                    // while the countdown ran. The dialog uses the captured config parameter, so
                    // clearing the field below does not affect it.
                    checkCommentState(new ResultCallback5<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (!result.isSuccess()) {
                                new CommentDialog(DeviceManager.getInstance().getActivity(), config).show();
                            }
                        }
                    });

                    // This runs before the async check answers, so the controller no longer holds
                    // a config while the dialog decides whether to open.
                    CommentController.this.config = null;
                }
            }
        };
        timer.addTickListener(absoluteConditionTask);
        timer.startNow();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any UserModel notification, such as a user switch, ends the countdown.
        if (arg instanceof UserModel) {
            stopTimer();
        }
    }
}
