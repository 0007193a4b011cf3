/*
 * Decides whether play may begin. start posts the device parameters and the user state to a check
 * endpoint, and handleCheckResult sends the parsed CheckResult down one of three paths. A
 * disallowed result shows a non-cancelable intercept dialog, which can re-run the whole check
 * after a server countdown. An allowed result that needs no check, or a device where canSkipCheck
 * holds, is activated at once. Otherwise a non-cancelable upgrade dialog waits for the activity to
 * resume with canSkipCheck true. Activation reports to a second endpoint and passes SUCCESS to the
 * callback, the intercept close button passes FAILURE, and notifyResult closes dialogs only on
 * success.
 */
package cn.m4399.operate;

import ui.MessageDialog;
import app.ui.BaseDialog;
import result.Result;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * The result callback can be replaced through startWithCallback at any time, and notifyResult uses
 * whichever callback is current when a result arrives.
 */
public class ActivationFlow implements TaskLauncher {
    private BaseDialog upgradeDialog;
    private BaseDialog interceptDialog;
    private ResultCallback5<Void> callback;
    /**
     * When true, notifyResult and both show...IfNeeded methods return early, so a check that is
     * still running produces no callback and no dialog.
     */
    private boolean dismissed;
    private final Activity activity;

    ActivationFlow(Activity activity, ResultCallback5<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void start() {
        // Every call issues a fresh network check. The intercept dialog's retry calls this method
        // again, so one flow may check several times.
        checkState(new ResultCallback5<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                handleCheckResult(result.data());
            }
        });
    }

    @Override
    public void startWithCallback(ResultCallback5<Void> callback) {
        // Only swaps the callback and does not start a check, so start must still be called.
        this.callback = callback;
    }

    /**
     * Allow is tested before need_check, so a disallowed result is always intercepted. Example:
     * allow=true and need_check=true with canSkipCheck true goes to activate; with canSkipCheck
     * false it goes to the upgrade dialog.
     */
    private void handleCheckResult(CheckResult result) {
        if (!result.isAllow()) {
            showInterceptIfNeeded(result);
            return;
        }

        if (!result.isNeedCheck() || canSkipCheck()) {
            activate();
            return;
        }

        showUpgradeIfNeeded();
    }

    /**
     * The report is asynchronous and its handler is empty, so success is passed to the callback
     * right away without waiting for the report's response.
     */
    private void activate() {
        reportActivated();
        notifyResult(true);
    }

    /**
     * Calls the callback first, then on success dismisses whichever dialog is still showing. On
     * failure the dialogs are left as they are, which is why the intercept close button dismisses
     * its own dialog before calling here.
     */
    private void notifyResult(boolean canPlay) {
        if (dismissed) {
            return;
        }

        callback.onResult(canPlay ? Result.SUCCESS : Result.FAILURE);
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            if (canPlay) {
                upgradeDialog.dismiss();
            }
        }

        if (interceptDialog != null && interceptDialog.isShowing()) {
            if (canPlay) {
                interceptDialog.dismiss();
            }
        }
    }

    /**
     * Uses createLoader (a ResultAction) with the same parameters as the check, plus the user
     * state under "state".
     */
    private void reportActivated() {
        TaskFactory.createLoader(activity, new TaskCallback2<HttpResponse2>() {
            @Override
            public void onResult(ResultCallback5<HttpResponse2> callback) {
                Map params = DeviceManager.getInstance()
                        .getDeviceParams();
                params.put("state", DeviceManager.getInstance().getUser().state);
                HttpRequestBuilder.post()
                        .setUrl("https://m.4399api.com/openapiv2/dujia-activated.html")
                        .addBodyParams(params)
                        .executeAsyncTyped(HttpResponse2.class, callback);
            }
        }, new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
            }
        }).load();
    }

    /**
     * Uses createFetcher (a CallbackTask). The reply is parsed into CheckResult by its parse
     * method, and isSuccess requires code 200 before the caller receives it.
     */
    private void checkState(final ResultCallback5<CheckResult> callback) {
        TaskFactory.createFetcher(
                activity,
                new TaskCallback2<CheckResult>() {
                    @Override
                    public void onResult(ResultCallback5<CheckResult> callback) {
                        Map params =
                                DeviceManager.getInstance().getDeviceParams();
                        params.put("state", DeviceManager.getInstance().getUser().state);
                        HttpRequestBuilder.post()
                                .setUrl(
                                        "https://m.4399api.com/openapiv2/dujia-check.html")
                                .addBodyParams(params)
                                .executeAsyncTyped(CheckResult.class, callback);
                    }
                },
                callback).load();
    }

    private void showInterceptDialog(final CheckResult result) {
        BaseDialog.DialogBuilder builder =
                new BaseDialog.DialogBuilder()
                        .layout(ResUtils.layout("m4399_ea_activation_intercept_dialog"))
                        .width(ResUtils.dimen("m4399_dialog_width_304"))
                        .cancelable(false);
        //防止 Dialog 重复展示
        if (interceptDialog != null && interceptDialog.isShowing()) {
            // A retry that fails again while this dialog is showing keeps the existing dialog and
            // its original content instead of building a new one.
            return;
        }
        interceptDialog =
                new BaseDialog(activity, builder) {
                    // Re-runs the whole flow from start. If the new result is allowed and play
                    // succeeds, notifyResult dismisses this dialog.
                    private final Runnable retry =
                            new Runnable() {
                                @Override
                                public void run() {
                                    ActivationFlow.this.start();
                                }
                            };

                    @Override
                    protected void initView() {
                        TextView messageText =
                                (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_message"));
                        // The scrolling movement method lets long server content scroll inside the
                        // fixed-size TextView.
                        messageText.setMovementMethod(ScrollingMovementMethod.getInstance());
                        messageText.setText(result.getContent());
                        setViewText(
                                ResUtils.id("m4399_ope_id_btn_ok"),
                                result.getButtonName());
                        setViewClickListener(
                                ResUtils.id("m4399_ope_id_ib_close"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 激活失败后点击取消关闭对话框
                                        AccountFlows.showErrorDialog(ActivationFlow.this.activity, 606, "");
                                        // The dialog is dismissed before failure is reported. The
                                        // dismiss override also cancels any pending retry, so the
                                        // check does not restart after the user closes the dialog.
                                        dismiss();
                                        notifyResult(false);
                                    }
                                });
                        setViewClickListener(
                                ResUtils.id("m4399_ope_id_btn_ok"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The OK button neither dismisses nor reports a result. It
                                        // only routes when the server sent an "enter" object, and
                                        // the dialog stays open until a retry succeeds or the user
                                        // closes it.
                                        JSONObject router = result.getEnter();
                                        if (router != null) {
                                            ActionRouter.ActionInfo info =
                                                    new ActionRouter.ActionInfo();
                                            info.parse(router);
                                            ActionRouter.launch(ActivationFlow.this.activity, info);
                                        }
                                    }
                                });
                        // The countdown is null when the server omitted "countdown", and then no
                        // automatic retry is scheduled.
                        Long delay = result.getCountdown();
                        if (delay != null) {
                            UiHandler2.postDelayed(retry, delay);
                        }
                    }

                    @Override
                    protected void initData() {
                    }

                    @Override
                    public void dismiss() {
                        super.dismiss();

                        // Cancelling here means a dialog closed by any path can never trigger a
                        // late restart of the check.
                        UiHandler2.cancel(retry);
                    }

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        // Each touch is passed to the network switch before the default dialog
                        // handling.
                        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
                        return super.onTouchEvent(event);
                    }
                };
        interceptDialog.show();
    }

    private void showInterceptIfNeeded(CheckResult result) {
        if (dismissed) {
            return;
        }

        showInterceptDialog(result);
    }

    /**
     * Like showInterceptIfNeeded, this checks dismissed so that no dialog appears after the flow
     * has been dismissed.
     */
    private void showUpgradeIfNeeded() {
        if (dismissed) {
            return;
        }

        showUpgradeDialog();
    }

    private void showUpgradeDialog() {
        // The message and button text come from the activation config in the init state, not from
        // the check response.
        AppConfig2.ActivationConfig dialogInfo = DeviceManager.getInstance().getInitState().activation;
        BaseDialog.DialogBuilder builder =
                new BaseDialog.DialogBuilder()
                        .content(dialogInfo.message)
                        .width(ResUtils.dimen("m4399_ope_dialog_width_304"))
                        .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                        .cancelable(false)
                        .positive(
                                dialogInfo.button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launching does not dismiss the dialog. Play starts only
                                        // through the resume listener registered in initView.
                                        new GameBoxLauncher()
                                                .setSource(
                                                        ResUtils.string(
                                                                "m4399_ope_game_box_from_activation"))
                                                .prepare()
                                                .setOption(true)
                                                .launch(activity);
                                    }
                                });
        //防止 Dialog 重复展示
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            // When the dialog is already showing, the newly built builder is simply discarded.
            return;
        }

        upgradeDialog =
                new MessageDialog(activity, builder) {

                    @Override
                    protected void initView() {
                        // The listener is registered on the Application, so it sees every
                        // activity, and it filters for this flow's own activity by identity.
                        ActivationFlow.this.activity.getApplication()
                                .registerActivityLifecycleCallbacks(
                                        new ActivityLifecycleAdapter() {
                                            @Override
                                            public void onActivityDestroyed(Activity activity) {
                                                // The listener is removed when the owning activity
                                                // is destroyed, so it cannot outlive that activity.
                                                if (ActivationFlow.this.activity == activity) {
                                                    ActivationFlow.this
                                                            .activity
                                                            .getApplication()
                                                            .unregisterActivityLifecycleCallbacks(
                                                                    this);
                                                }
                                            }

                                            @Override
                                            public void onActivityResumed(Activity activity) {
                                                // Each time the activity returns to the foreground,
                                                // canSkipCheck is evaluated again. Once it holds,
                                                // play is activated, the dialog closes and the
                                                // listener removes itself, so activation happens at
                                                // most once through this path.
                                                if (ActivationFlow.this.activity == activity
                                                        && canSkipCheck()) {
                                                    activate();
                                                    dismiss();
                                                    ActivationFlow.this
                                                            .activity
                                                            .getApplication()
                                                            .unregisterActivityLifecycleCallbacks(
                                                                    this);
                                                }
                                            }
                                        });
                    }
                };
        upgradeDialog.show();
    }


    /**
     * && binds tighter than ||, so this is A || (B && C). Example: with the game center not
     * installed and checkGameBox false, the result is false whether or not the other package is
     * installed.
     */
    private boolean canSkipCheck() {
        return SystemChecks.isGameCenterInstalled()
                || DeviceManager.getInstance().getInitState().activation.checkGameBox
                && SystemChecks.isPackageInstalled("com.xmcy.hykb");
    }

    /**
     * Filled from the check response by parse. Every field keeps its default (false or null)
     * unless the response supplies it.
     */
    private static class CheckResult implements JsonResponse {
        private boolean needCheck;
        private boolean isAllow;
        private String buttonName;
        private String buttonFunc;
        private String content;
        private Long countdown;
        private JSONObject enter;

        public JSONObject getEnter() {
            return enter;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllow() {
            return isAllow;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int code, JSONObject extras) {
            // Builds a JsonChecker that requires the value 200 under "code" and applies it to
            // extras, not to the parsed body.
            return new JsonChecker().addValueCheck(200, "code").check(extras);
        }

        @Override
        public void parse(JSONObject object) {
            // A missing "allow" or "need_check" reads as false, so a response without "allow" is
            // always intercepted.
            isAllow = object.optBoolean("allow", false);
            needCheck = object.optBoolean("need_check", false);
            Object config = object.opt("config");
            if (config instanceof JSONObject) {
                JSONObject configValue = (JSONObject) config;
                JSONArray buttons = configValue.optJSONArray("buttons");
                if (buttons != null) {
                    // Only the first button in the array is read, and any further buttons are
                    // ignored.
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        buttonName = button.optString("name");
                        buttonFunc = button.optString("func");
                        enter = button.optJSONObject("enter");
                    }
                }
                // Content is read even when there are no buttons. optString gives an empty string
                // when the key is missing.
                content = configValue.optString("content");
            }

            if (object.has("countdown")) {
                // The countdown is set only when the key is present, which keeps null distinct
                // from zero. A non-numeric value reads as 0.
                countdown = object.optLong("countdown");
            }
        }
    }
}
