/*
 * Polls the heartbeat endpoint for a user's play-limit state and turns each reply into popups,
 * token and interval updates, or retry handling. A request from requestHeartbeat goes first to
 * retryOnFailure, which may schedule it again. Otherwise the body's sign is checked by verifySign
 * or checkEmptySign, and handleSuccess parses it into a PopupConfig2, passes it to the stored
 * callback, and runs handleResult and then handleResultCode. Errors go through notifyError, which
 * asks AdultVerifier first and reaches the retry dialog only for a non-adult. Fields such as
 * token, handled, pendingResult, errorCount and retryCount carry state from one reply to the next,
 * and a lifecycle listener requests again when the game activity returns after a pause.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import app.ui.BaseDialog;
import ui.MessageDialog;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.Announcement;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.FileChecker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.RetryThrottle;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;

import result.Result;

import java.util.Map;

import org.json.JSONObject;

/**
 * Heartbeat requesting anti-addiction info, with retries on failure.
 * <p>
 * 100/200: nothing to restrict; 201/202/203: show the popups from the server;
 * 401: parameters error, a quit dialog is shown; 402: the token expired and is cleared.
 */
public class AntiHeartbeat {
    /**
     * Receives every popup, countdown and dialog action; the only dialogs built here are the 401
     * quit dialog and the retry dialog.
     */
    private final DialogView delegate;
    /**
     * -1 until checkUidChanged sees a non-empty uid; reset puts it back.
     */
    private long uid = -1;
    /**
     * Empty until a reply carries a token; it is sent only when checkToken is true, and 402 clears
     * it. handleResponse shows every popup whenever it is non-empty.
     */
    private String token = "";
    /**
     * Current activity which is paused.
     */
    private String pausedActivity = "";

    /**
     * A blocking popup has been shown, so the banner is deferred.
     */
    boolean handled;

    /**
     * Whether the retry dialog is showing.
     */
    boolean dialogShowing;

    /**
     * Request error count.
     */
    private int errorCount;
    /**
     * Callback of the latest request, reused by scheduled retries, the retry dialog's "retry"
     * action and notifyError.
     */
    private ResultCallback5<PopupConfig2> callback;

    /**
     * Banner not shown yet.
     */
    private Announcement pendingResult;

    /**
     * Extra popup has been shown.
     */
    private boolean extraShown;

    /**
     * Heartbeat request interval.
     */
    int interval = getProvider().getInitState().antiAddiction.heartbeatInterval;

    /**
     * Counts failures toward the retry dialog's maxCount, never going past it; codes 100 to 203
     * put it back to 0.
     */
    private int retryCount;

    /**
     * Non-null while the listener is registered, which stops it being registered twice.
     */
    private ActivityLifecycleAdapter lifecycleCallbacks;

    /**
     * The user and token choice of the latest request, kept so that retries repeat the same
     * request.
     */
    private UserModel user;
    private boolean withToken;

    /**
     * Report action for the retry dialog; null means showDialog sends no report.
     */
    private String errorCode;
    private String signDescription;

    /**
     * Last retry dialog shown, dismissed by the next handleResultCode.
     */
    private DelayDismissDialog dialog;

    AntiHeartbeat(DialogView view) {
        delegate = view;
    }

    /**
     * Clears only per-user state; retryCount, errorCount, interval and the lifecycle listener keep
     * their values.
     */
    void reset() {
        token = "";
        uid = -1;
        handled = false;
        pendingResult = null;
        extraShown = false;
    }

    /**
     * Gives "-1" before any user is known; the result is also the key for AntiPrefs counts.
     */
    String getUid() {
        return String.valueOf(uid);
    }

    /**
     * Returns true only when the provider's uid is non-empty and differs from the stored one, for
     * example -1 then "123", and then it also drops the token. A uid that is not a number makes
     * parseLong throw.
     */
    boolean checkUidChanged() {
        String newUID = getProvider().getUser().uid;
        Logger.debugFormat("olduid=%s,newUID=%s", uid, newUID);
        if (!TextUtils.isEmpty(newUID) && uid != Long.parseLong(newUID)) {
            uid = Long.parseLong(newUID);
            token = "";
            return true;
        }

        return false;
    }

    /**
     * Sends the stored token, with no forced waiting state, no error dialog and no callback.
     */
    void startHeartbeat() {
        requestHeartbeat(getProvider().getUser(), true, false, false, null);
    }

    /**
     * Starts without a token and with isForce and showDialog both true.
     */
    void startForUser(final UserModel user, final ResultCallback5<PopupConfig2> callback) {
        requestHeartbeat(user, false, true, true, callback);
    }

    void startWithFlags(final UserModel user, boolean checkToken, final boolean checkAdult, final ResultCallback5<PopupConfig2> callback) {
        requestHeartbeat(user, checkToken, false, checkAdult, callback);
    }

    /**
     * Releases the banner held back while a blocking popup was shown; eventContext takes the place
     * the reply's otherPopups have elsewhere.
     */
    void finishPending(Map<String, Object> eventContext) {
        handled = false;
        if (pendingResult != null) {
            delegate.onBubbleShow(pendingResult, eventContext);
        }
        pendingResult = null;
    }

    private DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }

    /**
     * Reports a stored duration with the token as it stands at call time; the reply is not parsed
     * and only zeroes the stored count.
     */
    private void sendHeartbeat(int duration) {
        OperateConfig ac = SessionManager.getInstance().getProvider();
        if (ac == null) {
            return;
        }
        HttpRequestBuilder.get()
                .setUrl("https://heartbeat.example/online/heartbeat")
                .addQueryParam("token", token)
                .addQueryParam("gid", ac.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", duration + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", DeviceManager.getVersion())
                .addQueryParam("ptid",
                        getProvider().getInitState().antiAddiction.ptid)
                .addQueryParam("access_token", user.accessToken)
                .executeAsyncTyped(PopupConfig2.class, new ResultCallback5<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // The count is zeroed whether the request succeeded or failed.
                        AntiPrefs.setCount(getUid(), 0);
                    }
                });
    }

    /**
     * showDialog reaches notifyError and showDialog as checkAdult, so it decides whether the error
     * report uses the login action and whether the retry dialog shows before maxCount.
     */
    private void requestHeartbeat(final UserModel user, final boolean checkToken,
                                  final boolean isForce, final boolean showDialog,
                                  final ResultCallback5<PopupConfig2> callback) {
        // Stored before any early return so that a retry or the dialog's "retry" action repeats
        // this exact request.
        this.user = user;
        withToken = checkToken;
        this.callback = callback;

        OperateConfig ac = SessionManager.getInstance().getProvider();
        if (ac == null) {
            errorCode = "fcm.error.config";
            notifyError(showDialog, isForce, ResUtils.getStringId("m4399_ope_request_error"));
            return;
        }

        // Registered before the request, so a pause and return can trigger a new heartbeat even
        // while this one is pending.
        registerLifecycle(callback);
        // The waiting state starts before the network call; every path after it ends in a popup, a
        // callback or an error.
        delegate.onPopupWaiting(isForce);

        // The duration sent is the delegate's remaining seconds, and the token is blanked unless
        // checkToken is set.
        HttpRequestBuilder.get()
                .setUrl("https://heartbeat.example/online/heartbeat")
                .addQueryParam("token", checkToken ? token : "")
                .addQueryParam("gid", ac.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", delegate.getRemainSeconds() + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", DeviceManager.getVersion())
                .addQueryParam("ptid",
                        getProvider().getInitState().antiAddiction.ptid)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("device_model", DeviceManager.getInstance().getDeviceModel())
                .addQueryParam("access_token", user.accessToken)
                .executeAsync(new ResultCallback5<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        // A failed request is retried first while retries are enabled.
                        if (retryOnFailure(isForce, result)) {
                            return;
                        }

                        // A missing response or a body that is not JSON counts as a failure once
                        // retries are over or disabled.
                        Response data = result.data();
                        JSONObject bodyJson;
                        if (data == null || (bodyJson = data.toJson()) == null) {
                            errorCode = "fcm.error.retry.times";
                            notifyError(showDialog, isForce, ResUtils.getStringId("m4399_ope_anti_result_failure"));
                            return;
                        }

                        // Replies without a sign are accepted or rejected by the signRequired
                        // setting in checkEmptySign.
                        String sign = bodyJson.optString("sign");
                        if (TextUtils.isEmpty(sign)) {
                            checkEmptySign(bodyJson, showDialog, isForce, result);
                            return;
                        }

                        verifySign(data, bodyJson, showDialog, isForce, sign, result);
                    }
                });
    }

    /**
     * Applies a parsed reply: refresh the token, update the interval, act on the code, then zero
     * the stored count. 201 or 203 without a config return before that last step.
     */
    private void handleResult(Result<PopupConfig2> result) {
        PopupConfig2 conf = result.data();
        // Update the token.
        if (conf != null && !TextUtils.isEmpty(conf.token)) {
            // A count left from earlier is sent only while no token is held yet; for example, a
            // count of 120 and an empty token send sendHeartbeat(120) before the new token is
            // stored.
            int duration = AntiPrefs.getCount(getUid());
            if (TextUtils.isEmpty(token) && duration > 0) {
                sendHeartbeat(duration);
            }
            token = conf.token;
        }

        // Interval need updating.
        if (conf != null && conf.interval > 0) {
            // A changed interval restarts the delegate's elapsed time; for example interval 60 and
            // conf.interval 30 call resetElapsed and set 30. Zero or negative values are ignored.
            if (conf.interval != interval) {
                Logger.debugFormat("interval update =%s", interval);
                delegate.resetElapsed();
                interval = conf.interval;
            }
        }

        switch (result.code()) {
            // 100 closes the dialogs and also stops the floating view.
            case 100:
                finishSession();
                getProvider().getAntiTool().stopFloat();

                break;

            case 200:
                finishSession();
                break;

            case 201:
                // 201 without a config only closes the dialogs.
                if (conf == null) {
                    finishSession();
                    return;
                }
                handleResponse(conf);
                break;

            case 202:
                if (conf == null) {
                    finishSession();
                    break;
                }

                // 提示立即下线的弹窗不需要展示额外信息。
                if (conf.toastPopup != null && conf.toastPopup.must) {
                    delegate.stopCounting();
                    delegate.onDialogShow(conf.toastPopup, conf.otherPopups);
                    handled = true;
                    finishSession();
                    break;
                }

                // extraShown lets the countdown and popups of 202 run once until reset; the
                // countdown needs both offlinePopup and countdown.
                if (!extraShown) {
                    if (conf.offlinePopup != null && conf.countdown != null) {
                        delegate.startCountDown(conf.offlinePopup, conf.otherPopups, conf.countdown, conf.timeRemaining);
                    }
                    handleResponse(conf);

                    extraShown = true;
                }
                break;

            case 203:
                if (conf == null) {
                    finishSession();
                    return;
                }

                handleResponse(conf);
                // 203 shows its popups and then stops any running countdown.
                delegate.cancelCountDown();
                break;

            case 401:
                // 401 shows a dialog whose only button exits the app; the floating view stops
                // either way.
                new MessageDialog(getProvider().getActivity(), new BaseDialog.DialogBuilder()
                        .setTitleRes(ResUtils.getStringId("m4399_ope_warning"))
                        .setSingleButton(ResUtils.getStringId("m4399_ope_quit_game"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.exitApp(getProvider().getActivity());
                                    }
                                }),
                        ResUtils.getStringId("m4399_ope_anti_params_error")).show();
                getProvider().getAntiTool().stopFloat();
                break;

            case 402:
                // 402 only drops the token, so requests that send the token go without one.
                token = "";
                break;

            default:
                break;
        }

        AntiPrefs.setCount(getUid(), 0);
    }

    /**
     * Because && binds tighter than ||, every popup is shown when there is no toast, redirect,
     * alert, note or push popup, or no banner, or a token is held. For example, toast plus banner
     * with token "abc" shows the toast and defers the banner through handled, while the same reply
     * with an empty token takes the single-popup path below.
     */
    private void handleResponse(PopupConfig2 conf) {
        if (conf.toastPopup == null && conf.redirectPopup == null
                && conf.alertPopup == null && conf.notePopup == null
                && conf.pushPopup == null
                || conf.bannerPopup == null || !token.isEmpty()) {
            // Show every popup; the banner waits while a blocking popup is shown.
            if (conf.toastPopup != null) {
                // Each blocking popup sets handled, which also stops the lifecycle listener from
                // requesting again.
                handled = true;
                delegate.onDialogShow(conf.toastPopup, conf.otherPopups);
            }
            if (conf.redirectPopup != null) {
                handled = true;
                delegate.onAntiAuthDialogShow(conf.redirectPopup, conf.otherPopups);
            }
            if (conf.alertPopup != null) {
                handled = true;
                delegate.onManualCheckDialogShow(conf.alertPopup, conf.otherPopups);
            }
            if (conf.pushPopup != null) {
                handled = true;
                delegate.onFVStatusDialogShow(conf.pushPopup, conf.otherPopups);
            }

            // The floating popup never sets handled, so it does not hold back the banner.
            if (conf.floatingPopup != null) {
                delegate.onPopupBubbleShow(conf.floatingPopup, conf.otherPopups);
            }

            // closeDialogs runs only when there is no note popup; a note popup is shown instead.
            if (conf.notePopup == null) {
                finishSession();
            } else {
                delegate.onProgressPopupShow(conf.notePopup, conf.otherPopups);
            }

            // handled may also be left true by an earlier reply, since only reset and
            // finishPending clear it.
            if (handled) {
                pendingResult = conf.bannerPopup;
            } else if (conf.bannerPopup != null) {
                delegate.onBubbleShow(conf.bannerPopup, conf.otherPopups);
            }
            return;
        }

        // Only the first popup is shown, the banner is kept for later.
        pendingResult = conf.bannerPopup;
        // Priority is toast, redirect, alert, push, then note. In this branch at least one of the
        // five is present, so when the first four are null the note is not, and the final call
        // gets a real popup.
        if (conf.toastPopup != null) {
            handled = true;
            delegate.onDialogShow(conf.toastPopup, conf.otherPopups);
        } else if (conf.redirectPopup != null) {
            handled = true;
            delegate.onAntiAuthDialogShow(conf.redirectPopup, conf.otherPopups);
        } else if (conf.alertPopup != null) {
            handled = true;
            delegate.onManualCheckDialogShow(conf.alertPopup, conf.otherPopups);
        } else if (conf.pushPopup != null) {
            handled = true;
            delegate.onFVStatusDialogShow(conf.pushPopup, conf.otherPopups);
        } else {
            delegate.onProgressPopupShow(conf.notePopup, conf.otherPopups);
        }

        // With no note popup the dialogs are closed here as in the other branch.
        if (conf.notePopup == null) {
            finishSession();
        }
    }

    private void finishSession() {
        delegate.closeDialogs();
    }

    /**
     * With the retry dialog disabled the login session is cleared and nothing is shown.
     */
    private void showRetryDialog(boolean checkAdult, boolean isForce) {
        AppConfig2.RetryDialogConfig tc =
                getProvider().getInitState().retryDialog;
        if (!tc.enabled) {
            LoginResults.clearSession();
            return;
        }

        // Count retries up to the configured maximum.
        if (retryCount < getProvider().getInitState().retryDialog.maxCount) {
            retryCount++;
        }

        // Show the dialog when forced or on reaching the maximum.
        if (checkAdult || retryCount == tc.maxCount) {
            // Check whether the dialog contains buttons.
            String leftBtnText = null;
            String rightBtnText = null;
            String leftBtnLogic = null;
            String rightBtnLogic = null;
            // Two or more buttons use the first two and one button fills only the left. An empty
            // array returns with no dialog, while a null array shows the dialog without button
            // texts.
            if (tc.buttons != null) {
                AppConfig2.RetryDialogConfig.Button left = null;
                AppConfig2.RetryDialogConfig.Button right = null;
                if (tc.buttons.length > 1) {
                    left = tc.buttons[0];
                    right = tc.buttons[1];
                } else if (tc.buttons.length > 0) {
                    left = tc.buttons[0];
                } else {
                    return;
                }

                if (left != null) {
                    leftBtnText = left.text;
                    leftBtnLogic = left.action;
                }
                if (right != null) {
                    rightBtnText = right.text;
                    rightBtnLogic = right.action;
                }
            }

            showDialog(checkAdult, isForce, leftBtnText, rightBtnText, leftBtnLogic, rightBtnLogic);
        }
    }

    /**
     * An adult gets a 200 success with an empty PopupConfig2 and no dialog. Anyone else gets code
     * 3 with resId, and handleResultCode then takes code 3 to showRetryDialog, since 3 is not a
     * good code.
     */
    private void notifyError(final boolean checkAdult, final boolean isForce, final int resId) {
        AdultVerifier.checkAdult(new ResultCallback5<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                if (result.data()) {
                    if (callback != null) {
                        callback.onResult(new Result<>(200, true, "success", new PopupConfig2()));
                    }
                } else {
                    Result<PopupConfig2> r = new Result<>(3, false, resId);
                    if (callback != null) {
                        callback.onResult(r);
                    }
                    handleResultCode(checkAdult, isForce, r.code());
                }
            }
        });
    }

    /**
     * Actions come from the retry dialog config. "retry" re-requests only once
     * RetryThrottle.checkServer succeeds and leaves the dialog open; the next result dismisses it
     * through handleResultCode. Unknown actions do nothing.
     */
    private void onDialogAction(final boolean checkAdult, final boolean isForce, final String action, DialogInterface dialog) {
        switch (action) {
            case "retry":
                RetryThrottle.checkServer(new ResultCallback5<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            requestHeartbeat(user, withToken, isForce, checkAdult, callback);
                        }
                    }
                });
                break;
            case "exit_popup":
                dialog.dismiss();
                dialogShowing = false;
                break;
            case "kill_process":
                getProvider().getAntiTool().stopFloat();
                AppUtils.exitApp(getProvider().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is built fresh on each call and replaces the stored one, whose dismissal is left
     * to handleResultCode.
     */
    private void showDialog(final boolean checkAdult, final boolean isForce,
                            String btnText1, String btnText2, final String leftBtnLogic, final String rightBtnLogic) {
        AppConfig2.RetryDialogConfig tc =
                getProvider().getInitState().retryDialog;

        RetryThrottle.reset();
        dialog = new DelayDismissDialog(getProvider().getActivity(),
                new BaseDialog.DialogBuilder()
                        .setTitle(tc.title)
                        .setLeftButton(btnText1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onDialogAction(checkAdult, isForce, leftBtnLogic, dialog);
                                    }
                                })
                        .setRightButton(btnText2,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onDialogAction(checkAdult, isForce, rightBtnLogic, dialog);
                                    }
                                }),
                tc.message);

        // dialogShowing becomes true only once the dialog is actually on screen, which is what the
        // lifecycle listener checks.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });

        dialog.show();

        // Report the error, with the sign details for a sign error.
        ErrorReport er = new ErrorReport();
        // A null errorCode, set when retries run out, sends no report; with checkAdult the action
        // is "fcm.error.login" whatever errorCode holds.
        if (errorCode != null) {
            er.setAction(checkAdult ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                er.putField("signDescription", signDescription);
            }
            er.send();
        }
    }

    /**
     * The dismissal of the previous dialog is delayed 800 ms by DelayDismissDialog, but
     * dialogShowing clears at once.
     */
    private void handleResultCode(final boolean checkAdult, final boolean isForce, final int resultCode) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        switch (resultCode) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                retryCount = 0;
                break;

            default:
                showRetryDialog(checkAdult, isForce);
                break;
        }
    }

    /**
     * result is the outer reply object; a missing code counts as 3 and a missing message as
     * "success".
     */
    private void handleSuccess(boolean success, final boolean isForce, final JSONObject result) {
        final PopupConfig2 pop = new PopupConfig2();
        final JSONObject bodyJson = result.optJSONObject("result");
        final String message = result.optString("message", "success");
        final int code = result.optInt("code", 3);

        // In this path neither handleResult nor handleResultCode runs, so token, interval and
        // retryCount stay as they were.
        if (bodyJson == null) {
            // No result body: the outcome follows the adult check.
            AdultVerifier.checkAdult(new ResultCallback5<Boolean>() {
                @Override
                public void onResult(Result<Boolean> r) {
                    Result<PopupConfig2> rr;
                    if (r.data()) {
                        rr = new Result<>(200, true, message, pop);
                    } else {
                        rr = new Result<>(code, false, message);
                    }
                    if (callback != null) {
                        callback.onResult(rr);
                    }
                }
            });
        } else {
            // For example {"code":402,"result":{}} gives the callback code 402, clears the token,
            // and goes on to showRetryDialog, because 402 is not a good code.
            pop.parse(bodyJson);
            Result<PopupConfig2> r = new Result<>(new Result<>(code, success, message), pop);
            if (callback != null) {
                callback.onResult(r);
            }
            handleResult(r);
            handleResultCode(false, isForce, code);
        }
    }

    private void verifySign(Response response, JSONObject bodyJson,
                            final boolean checkAdult, final boolean isForce,
                            String sign, Result<Response> result) {

        // Line breaks and tabs are stripped before the sign member is cut out, so the signed text
        // is the body on one line without its sign.
        String real = response.getBodyString().replace("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "");
        String filter;
        // If the sign comes first, the cut runs from after the brace through the first comma:
        // {"sign":"ab","code":200} loses "sign":"ab", and leaves {"code":200}. Otherwise it runs
        // from ,"sign through the sign value's closing quote: {"code":200,"sign":"ab"} also leaves
        // {"code":200}.
        if (real.startsWith("{\"sign")) {
            filter = real.substring(1, real.indexOf(",") + 1);
        } else {
            filter = real.substring(real.indexOf(",\"sign"),
                    real.indexOf(sign + "\"") + (sign + "\"").length());
        }

        // The digest of the signed text followed by the configured signSecret must equal the sign;
        // on a mismatch both are kept for the error report.
        if (sign.equals(FileChecker.digest(real.replace(filter, "")
                + getProvider().getInitState().antiAddiction.signSecret))) {
            handleSuccess(result.isSuccess(), isForce, bodyJson);
        } else {
            errorCode = "fcm.error.sign";
            signDescription = "sign is:" + sign
                    + ";signJson is:" + real.replace(filter, "");
            notifyError(checkAdult, isForce, ResUtils.getStringId("m4399_ope_anti_result_failure"));
        }
    }

    /**
     * Returning true means this result is fully handled and the caller stops; retries are always
     * sent with showDialog false.
     */
    private boolean retryOnFailure(final boolean isForce, Result<Response> result) {
        // Only a failed request of a non-adult is retried, while retries are enabled. errorCount
        // resets only when this condition is false.
        if (!result.isSuccess() && BuildInfo.isRetryEnabled() && getProvider().getInitState().antiAddiction.maxRetries > 0
                && !AdultVerifier.isAdult()) {
            errorCount++;
            // For example, with maxRetries 3, the first three failures each schedule a new
            // request after retryDelaySeconds. The fourth gives up and reports with checkAdult
            // true.
            if (errorCount > getProvider().getInitState().antiAddiction.maxRetries) {
                // Clearing errorCode keeps showDialog from sending a report for this give-up.
                errorCode = null;
                notifyError(true, isForce, ResUtils.getStringId("m4399_ope_request_error"));
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestHeartbeat(user, withToken, isForce, false, callback);
                    }
                }, getProvider().getInitState().antiAddiction.retryDelaySeconds * 1000L);
            }

            return true;
        }
        errorCount = 0;
        return false;
    }

    private void checkEmptySign(JSONObject bodyJson, boolean checkAdult,
                                boolean isForce, Result<Response> result) {
        // Without a sign, the reply is accepted only when signRequired is off; otherwise it fails
        // with "sign is empty".
        if (getProvider().getInitState().antiAddiction.signRequired) {
            errorCode = "fcm.error.sign";
            signDescription = "sign is empty";
            notifyError(checkAdult, isForce, ResUtils.getStringId("m4399_ope_anti_result_failure"));
        } else {
            handleSuccess(result.isSuccess(), isForce, bodyJson);
        }
    }

    private void registerLifecycle(final ResultCallback5<PopupConfig2> callback) {
        // Registration happens once until the game activity is destroyed. Later callbacks passed in are ignored by the
        // listener, which keeps the first one.
        if (lifecycleCallbacks != null) {
            return;
        }

        lifecycleCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The listener goes away when an activity of the game activity's class is
                // destroyed, which lets the next request register a new one.
                super.onActivityDestroyed(activity);

                if (activity.getClass().getName().equals(getProvider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                // Keeps only the most recently paused activity's class name.
                pausedActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);

                String name = activity.getClass().getName();
                // Only when the game's activity comes back after being paused.
                if (name.equals(getProvider().getActivity().getClass().getName())
                        && name.equals(pausedActivity)) {
                    // Skipped while a blocking popup or the retry dialog is showing; adults get no
                    // request either.
                    if (getProvider().getUser().isValid() && !handled && !dialogShowing) {
                        AdultVerifier.checkAdult(new ResultCallback5<Boolean>() {
                            @Override
                            public void onResult(Result<Boolean> result) {
                                if (!result.data()) {
                                    startWithFlags(getProvider().getUser(), true, true, callback);
                                }
                            }
                        });
                    }
                }
            }
        };
        getProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Dismissal is deferred by 800 ms on a Handler of the calling thread, so the dialog stays
     * visible briefly after dismiss is called.
     */
    private static class DelayDismissDialog extends MessageDialog {
        public DelayDismissDialog(Activity activity, BaseDialog.DialogBuilder builder, CharSequence alert) {
            super(activity, builder, alert);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayDismissDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
