/*
 * Fetches the server configuration at startup and handles failures through dialogs. init creates
 * an InitTask and fetchConfig starts it. A success stores the config and reaches the caller; a
 * network error shows a retry dialog, and any other error shows a quit dialog whose button passes
 * the failure on. InitTask runs three POSTs in order on a background executor, keeps each result
 * in a field, and posts outcomes to the main thread. Because retries call fetchConfig on the same
 * task, steps that already succeeded are skipped on the next run.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import app.ui.BaseDialog;
import ui.MessageDialog;
import app.operate.ui.NetworkErrorDialog;
import cn.m4399.operate.ParamMap;
import result.Result;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONObject;

/**
 * The process of server initialization.
 */
public class InitFlow {
    /**
     * Null until a fetch succeeds; DeviceManager exposes it as getInitState.
     */
    AppConfig2 config;
    /**
     * Set by init and reused by retries, which is what lets a retry skip the steps already
     * finished.
     */
    InitTask client;

    /**
     * The callback is called at once only on success; for a failure it is called later, when the
     * user leaves the dialog by quitting or cancelling.
     */
    final void fetchConfig(final Activity activity, final ResultCallback5<AppConfig2> callback) {
        client.start(new ResultCallback5<AppConfig2>() {
            @Override
            public void onResult(Result<AppConfig2> result) {
                if (result.isSuccess()) {
                    config = result.data();
                    callback.onResult(result);
                } else {
                    if (result.isNetworkError()) {
                        showRetryDialog(activity, callback, result);
                    } else {
                        showQuitDialog(activity, callback, result);
                    }
                }
            }
        });
    }

    private void showQuitDialog(final Activity activity, final ResultCallback5<AppConfig2> callback,
                                final Result<?> result) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setMessage(result.message())
                .setPositive(
                        ResUtils.getString("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The original failure is wrapped in a new Result so the caller
                                // still sees its code and message.
                                callback.onResult(new Result<>(result));
                            }
                        });
        MessageDialog dialog = new MessageDialog(activity, builder);
        dialog.show();
    }

    private void showRetryDialog(final Activity activity, final ResultCallback5<AppConfig2> callback,
                                 final Result<?> result) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setPositive(ResUtils.getString("m4399_ope_retry"), new RetryClickListener(this, activity, callback));

        // In cloud mode the negative button cancels and reports CANCELLED; otherwise it quits with
        // the original error.
        if (SessionManager.getInstance().getProvider().isForCloud()) {
            builder.setNegative(ResUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    callback.onResult(new Result<>(Result.CANCELLED));
                }
            });
        } else {
            builder.setNegative(ResUtils.getString("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(new Result<>(result));
                }
            });
        }

        NetworkErrorDialog dialog = new NetworkErrorDialog(activity, builder);
        dialog.show();
    }

    /**
     * A new InitTask discards any progress from an earlier call, so all three requests run again.
     */
    public void init(Activity activity, ResultCallback5<AppConfig2> callback) {
        client = new InitTask();
        fetchConfig(activity, callback);
    }

    private static class InitTask implements Runnable {
        /**
         * Bound to the main looper, so every result, and any dialog it leads to, reaches the
         * callback on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ResultCallback5<AppConfig2> callback;

        /**
         * The body is built when the task is constructed and captures the basic info as it stands
         * at that moment, which is why DeviceManager.init must initialise the device provider
         * first.
         */
        private final HttpRequestBuilder initConfRequest =
                HttpRequestBuilder.post()
                        .setUrl("https://m.sdk-api.example/openapiv2/conf-init.html")
                        .addBodyParam(
                                "data",
                                DeviceManager.getInstance().deviceProvider.buildBasicInfo());
        /**
         * These two requests get their body params in run, after encryption has been decided.
         */
        private final HttpRequestBuilder funcSwitchRequest =
                HttpRequestBuilder.post()
                        .setUrl("https://m.sdk-api.example/openapiv2/func-switch.html");
        private final HttpRequestBuilder confRequest =
                HttpRequestBuilder.post()
                        .setUrl("https://m.sdk-api.example/openapiv2/conf.html");

        /**
         * Each field is null until its step succeeds, and a non-null field makes run skip that
         * request.
         */
        SdkCheckResult config;
        FuncSwitchResult funcSwitch;
        AppConfig2 confResult;

        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The switches are merged into the config on the main thread just before the
                    // caller sees it.
                    confResult.setFuncSwitch(funcSwitch.result);
                    callback.onResult(new Result<>(Result.SUCCESS, confResult));
                }
            });
        }

        private void reportInitError(Map<String, String> params, Result<?> result) {
            // Null results and network errors are not reported, only failures the server answered.
            if (result == null || result.isNetworkError()) return;
            new cn.m4399.operate.ErrorReport()
                    .setAction("init.config")
                    .setParams(params)
                    .setStatusCode(result.code())
                    .setErrorResponse(result.message())
                    .send();
        }

        private void notifyResult(final Result<?> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new Result<>(result));
                }
            });
        }

        void start(ResultCallback5<AppConfig2> callback) {
            this.callback = callback;
            // Runs on the shared executor; start also replaces the callback that later results are
            // delivered to.
            AppContext.getExecutor().submit(this);
        }

        @Override
        public void run() {
            DeviceProvider deviceProvider = DeviceManager.getInstance().deviceProvider;

            // Init config: env_encrypt, sdk_check.
            if (config == null) {
                Result result = initConfRequest.executeSync(SdkCheckResult.class);
                if (!result.isSuccess()) {
                    // A failure of this first request is passed on without an error report.
                    notifyResult(result);
                    return;
                }
                config = (SdkCheckResult) result.data();
                // The flag is set before the params below are built, so both later requests use
                // the encrypted form when the server asks for it.
                deviceProvider.encrypted = config.envEncrypt;
            }

            // Built once per run and shared by both requests, so they carry the same payload.
            ParamMap<String, String> params = deviceProvider.getPayloadParams();
            Result result;
            if (funcSwitch == null) {
                funcSwitchRequest.addBodyParams(params);
                result = funcSwitchRequest.executeSync(FuncSwitchResult.class);
                if (!result.isSuccess()) {
                    reportInitError(params, result);
                    notifyResult(result);
                    return;
                }
                funcSwitch = (FuncSwitchResult) result.data();
            }

            // A cached main config skips the last request and reports success again.
            if (confResult != null) {
                notifySuccess();
                return;
            }
            confRequest.addBodyParams(params);
            result = confRequest.executeSync(AppConfig2.class);
            if (result.isSuccess()) {
                confResult = (AppConfig2) result.data();
                // Copies the sdk_check object from the first reply, which is an empty object when
                // the server left it out.
                confResult.setSdkCheck(config.getSdkCheck());
                notifySuccess();
                return;
            }
            reportInitError(params, result);
            notifyResult(result);
        }
    }

    private static class SdkCheckResult implements JsonResponse {
        boolean envEncrypt;
        JSONObject sdkCheck;

        JSONObject getSdkCheck() {
            return sdkCheck == null ? new JSONObject() : sdkCheck;
        }

        @Override
        public boolean isSuccess(int errCode, JSONObject body) {
            // Success is judged by JsonChecker on the body's "code" against 200; errCode is not
            // consulted.
            return new JsonChecker()
                    .addValueCheck(200, "code")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            if (body == null) return;

            // Only a value of 1 turns encryption on; a missing or different value leaves it off.
            envEncrypt = body.optInt("env_encrypt", 0) == 1;
            sdkCheck = body.optJSONObject("sdk_check");
        }
    }

    static class FuncSwitchResult implements JsonResponse {
        JSONObject result;

        @Override
        public boolean isSuccess(int errCode, JSONObject body) {
            // Also needs a non-empty "result" field besides code 200.
            return new JsonChecker()
                    .addValueCheck(200, "code")
                    .addNotEmptyCheck("result")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            // Keeps the switches, the reply's "result" as the parser hands it over. A null body
            // gives an empty object.
            result = body == null ? new JSONObject() : body;
        }
    }
}
