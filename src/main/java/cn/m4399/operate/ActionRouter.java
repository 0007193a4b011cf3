/*
 * Routes a server-described action to a handler. ActionInfo parses the response into a primary
 * action and a fallback. launch or launchOnline stores it in pendingInfo, and dispatchAction then
 * picks a handler on the UI thread by action type. Handlers start an intent or the game box,
 * download and install an apk, open an outer or inner link, show a toast or show a prompt dialog,
 * and they report click events as they go. State lives in static fields shared by every call, so
 * pendingInfo must be set before any dispatch, and each new launch replaces what an earlier one
 * left behind.
 */
package cn.m4399.operate;

import ui.MessageDialog;
import app.ui.ProgressDialog;
import app.ui.BaseDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import result.Result;
import cn.m4399.operate.extension.index.LandscapeWebActivity;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Routes actions according to the remote action config.
 */
public class ActionRouter {
    /**
     * The action being routed. dispatchAction, the fallback in launchIntentAction and
     * startIntentSafely read its rawJson and fallback fields, so it must be set before the first
     * dispatch.
     */
    private static ActionInfo pendingInfo;
    /**
     * Code set by the branch that ran: 31 for a started intent, 32 inner link, 33 outer link, 34
     * download, 35 popup, 36 toast. It keeps its old value for unknown types and when an intent is
     * not started.
     */
    private static int resultCode;
    /**
     * Whether data was load from online, then the action-config urls will be refreshed.
     */
    private static boolean fromOnline;
    /**
     * To warn whether should fallback to apk downloading.
     */
    private static boolean installFailed;
    // Whether running in the yun runtime.
    private static boolean isYunRuntime;
    /**
     * Trace copied from the last intent's extra object. It becomes an empty string when that
     * object has no intent_external_trace. reportActionTrace and showTraceDialog use it when their
     * own args carry no trace.
     */
    private static String externalTrace;

    /**
     * Dispatches right away with fromOnline cleared, so the download branch uses actionArgs
     * exactly as given.
     */
    public static int launch(Activity activity, ActionInfo pendingInfo) {
        ActionRouter.pendingInfo = pendingInfo;
        ActionRouter.fromOnline = false;
        return dispatchAction(activity, new Intent(), ActionRouter.pendingInfo.actionType, ActionRouter.pendingInfo
                .actionArgs);
    }

    /**
     * Dispatches only after the enter config has loaded, whatever that result is, with fromOnline
     * set so the download branch may take its url from that config. Nothing happens when the
     * activity is no longer alive.
     */
    public static void launchOnline(final Activity activity, ActionInfo pendingInfo) {
        ActionRouter.pendingInfo = pendingInfo;
        ActionRouter.fromOnline = true;
        if (!SystemChecks.isAlive(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EnterConfigLoader.loadEnterConfig(new ResultCallback5<JSONObject>() {
                    @Override
                    public void onResult(Result<JSONObject> result) {
                        // pendingInfo is read again here, so if another launch replaced it while
                        // the config was loading, that newer action is the one dispatched.
                        dispatchAction(activity, new Intent(), ActionRouter.pendingInfo.actionType,
                                ActionRouter.pendingInfo.actionArgs);
                    }
                });
            }
        });
    }

    private static int dispatchAction(final Activity activity, final Intent intent, final String actionType,
                                      final JSONObject actionArgs) {
        // Taken before posting, so click events carry the JSON of this dispatch even if
        // pendingInfo is replaced before the block runs.
        final String rawJson = pendingInfo.rawJson;
        // runOnUiThread runs the block at once when the caller is already on the UI thread. Only
        // then does the returned resultCode belong to this dispatch; otherwise it is the value
        // left by an earlier one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    // Both intent-based types share launchIntentAction and return early, because
                    // that method reports the trace itself and does so only when the intent
                    // actually starts.
                    case "app":
                        // Open game-center or other apks which supports intent.
                    case "box":
                        // Open game-box
                        launchIntentAction(activity, intent, actionArgs, actionType);
                        return;
                    case "download":
                        // Download apk and install it
                        resultCode = 34;
                        // On an online launch with no args, the url comes from a freshly loaded
                        // enter config. This path returns before reportActionTrace, since there
                        // are no args to trace.
                        if (fromOnline && actionArgs == null) {
                            EnterConfigLoader.loadEnterConfig(new ResultCallback5<JSONObject>() {
                                @Override
                                public void onResult(Result<JSONObject> result) {
                                    openUrl(activity, result.getData(), false);
                                    ClickEventReporter.reportEvent(48);
                                }
                            });
                            return;
                        }
                        openUrl(activity, actionArgs, true);
                        ClickEventReporter.reportClickEvent(48, rawJson);
                        break;
                    case "outer_link":
                        // Open the url outside
                        resultCode = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        activity.startActivity(intent);
                        ClickEventReporter.reportClickEvent(47, rawJson);
                        break;
                    case "inner_link":
                        // Open action in inner webview
                        resultCode = 32;
                        openWebPage(activity, actionArgs);
                        ClickEventReporter.reportClickEvent(46, rawJson);
                        break;
                    case "toast":
                        // Just show a toast text
                        resultCode = 36;
                        UiHelper.showToastText(actionArgs.optString("prompt"));
                        ClickEventReporter.reportClickEvent(50, rawJson);
                        break;
                    case "popup":
                        // Show a prompt dialog
                        resultCode = 35;
                        showPrompt(activity, actionArgs);
                        ClickEventReporter.reportClickEvent(49, rawJson);
                        break;
                    // Unknown types do nothing and skip the trace report. This includes an empty
                    // fallback_type, because optString gives an empty string for a missing key.
                    default:
                        return;
                }
                // Reached only by the link, download-with-args, toast and popup branches;
                // reportActionTrace ignores null args.
                reportActionTrace(actionType, actionArgs);
            }
        });
        return resultCode;
    }

    private static void launchIntentAction(Activity activity, Intent intent,
                                           JSONObject actionArgs, String actionType) {
        // optString yields an empty string for a missing key, which is why package and uri_data
        // are set only when they are non-empty.
        intent.setAction(actionArgs.optString("action"));
        if (!TextUtils.isEmpty(actionArgs.optString("package"))) {
            intent.setPackage(actionArgs.optString("package"));
        }
        String uriData = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }
        JSONObject extra = actionArgs.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Extras keep their Integer and Boolean types. Every other value, including longs,
                // doubles and nested objects, is passed in its string form.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Required for redirection reporting.
            ActionRouter.externalTrace = extra.optString("intent_external_trace");
        }
        // Version of the installed game box, checked against min_box_version.
        String cgcVersion = "";
        // Box launches carry the session's uid, access token and client id. They also read the
        // installed box version so it can be checked against min_box_version.
        if ("box".equals(actionType)) {
            intent.putExtra("uid", getSessionProvider().getUser().uid);
            intent.putExtra("access_token", getSessionProvider().getUser().accessToken);
            intent.putExtra("client_id", getSessionProvider().getInitState().clientInfo.clientId);
            cgcVersion = AppUtils.loadGameBoxVersionName();
        }
        // Falls back when nothing can handle the intent. For box it also falls back when the box
        // is not installed (empty version) or is older than min_box_version. A missing
        // min_box_version makes compareVersion return 1, so any installed version passes.
        if (!SystemChecks.canResolve(intent) || ("box".equals(actionType) && (
                TextUtils.isEmpty(cgcVersion) ||
                        compareVersion(cgcVersion, actionArgs.optString("min_box_version")) < 0))) {
            Logger.errorAlways("intent is not supported");
            // Remembered so that openUrl does not stop at the game-center-installed toast when the
            // fallback turns out to be a download.
            installFailed = true;
            // The fallback gets a fresh intent, so nothing set above carries into it.
            dispatchAction(activity, new Intent(), pendingInfo.fallbackType, pendingInfo.fallbackArgs);
        } else {
            installFailed = false;
            // Started from the session's activity rather than the one passed in. The trace uses
            // the extra object, so nothing is reported when the args had no extras.
            startIntentSafely(getSessionProvider().getActivity(), intent);
            reportActionTrace(actionType, extra);
        }
    }

    /**
     * Compare versions: if ver1 == ver2 will return 0; if ver1 > ver2 or not support will return 1;
     * if ver1 < ver2 will return -1.
     *
     * @param ver1 examples like: 1.12.56, 312.5
     * @param ver2 examples like: 1.12.56, 312.5
     * @return if ver1 == ver2 will return 0; if ver1 > ver2 or not support will return 1; if ver1
     * < ver2 will return -1.
     */
    public static int compareVersion(String ver1, String ver2) {
        if (ver1.equals(ver2)) {
            return 0;
        }
        if (TextUtils.isEmpty(ver2)) {
            return 1;
        }
        try {
            // Components are compared as numbers, not as text. For example, 1.10 against 1.9 gives
            // diff 10-9=1 and returns 1.
            String[] v1 = ver1.split("\\.");
            String[] v2 = ver2.split("\\.");
            int minLen = Math.min(v1.length, v2.length);
            int diff = 0;
            int i = 0;
            while (i < minLen) {
                diff = Integer.parseInt(v1[i]) - Integer.parseInt(v2[i]);
                if (diff != 0) {
                    break;
                }
                i++;
            }
            // When the common prefix is equal, any nonzero leftover component decides. So 1.12.56
            // against 1.12 returns 1, 1.2.0 against 1.2 returns 0, and 1.2 against 1.2.1 returns
            // -1.
            if (diff == 0) {
                for (int k = i; k < v1.length; k++) {
                    if (Integer.parseInt(v1[k]) > 0) {
                        return 1;
                    }
                }
                for (int k = i; k < v2.length; k++) {
                    if (Integer.parseInt(v2[k]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                return (diff > 0 ? 1 : -1);
            }
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Starts the intent if the activity is still alive.
     */
    private static void startIntentSafely(final Activity activity, final Intent intent) {
        try {
            // resultCode, the transition and the click event are applied only while the activity
            // is alive; otherwise only a log line is written.
            if (SystemChecks.isAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                AppContext.AnimState anim = AppContext.getAnimState();
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
                ClickEventReporter.reportClickEvent(45, pendingInfo.rawJson);
            } else {
                if (activity != null) {
                    Logger.errorFormat("use Intent Failed, activity '%s' invalid", activity.getClass().getName
                            ());
                } else {
                    Logger.errorAlways("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the launch, such as no activity found for the intent, is sent as
            // an error report with the intent and the caller's class name.
            new ErrorReport().setAction("operate.action.launch_app")
                    .setIntent(intent)
                    .setError(e)
                    .setEntry(activity.getClass().getSimpleName())
                    .send();
        }
    }

    private static DeviceManager getSessionProvider() {
        return DeviceManager.getInstance();
    }

    /**
     * A popup is the install dialog with no task, so its positive button only dismisses it.
     */
    private static void showPrompt(Activity activity, JSONObject actionArgs) {
        showInstallDialog(activity, null, actionArgs);
    }

    // Shows the download state of the apk, or asks whether to download it.
    static void downloadAndInstall(final Activity activity, final JSONObject json, final boolean online) {
        // showDownloadToast is overridden to turn the task's status into a toast or a dialog. The
        // url looked up uses a non-empty url from the cached enter config on an online launch, and
        // the url in json otherwise.
        new DownloadTracker() {
            @Override
            protected void showDownloadToast(final DownloadTask task) {
                String msg;
                // Statuses 0, 2 and 8 each end in a toast. Status 8 first tries to start the
                // installer for the downloaded file and shows the open-file message when that
                // fails.
                switch (DownloadTracker.getTask(task.getUrl()).queryStatus()) {
                    case 0:
                        msg = "m4399_download_toast_install_already";
                        break;
                    case 2:
                        msg = "m4399_download_toast_running";
                        break;
                    case 8:
                        boolean flag = AppUtils.startInstallActivity(task.getFilePath());
                        msg = (flag) ? "m4399_download_toast_success" : "m4399_download_toast_open_file";
                        break;
                    default:
                        // A missing package defaults to the game center package. Both that case
                        // and an explicit game center package get the trace dialog; other packages
                        // get the plain install dialog.
                        if (json.optString("package", "com.m4399.gamecenter").equals("com.m4399.gamecenter")) {
                            showTraceDialog(activity, task, json, online);
                        } else {
                            showInstallDialog(activity, task, json);
                        }
                        return;
                }
                UiHelper.showToast(ResUtils.stringId(msg));
            }
        }.showToastForUrl(DownloadTracker.getTask(fromOnline && !TextUtils.isEmpty(EnterConfigLoader
                .cachedConfig.optString("url")) ? EnterConfigLoader.cachedConfig.optString("url") : json.optString
                ("url")).getUrl());
    }

    /**
     * Cancelable dialog whose prompt is rendered as HTML. The positive button starts the task when
     * there is one and shows the running toast.
     */
    private static void showInstallDialog(Activity activity, final DownloadTask task, JSONObject actionArgs) {
        new MessageDialog(activity,
                new BaseDialog.DialogBuilder().setCancelable(true)
                        .setTitle(actionArgs.optString("title"))
                        .setNegativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (task != null) {
                                    task.start();
                                    UiHelper.showToast(ResUtils.stringId("m4399_download_toast_running"));
                                }
                            }
                        }), Html.fromHtml(actionArgs.optString("prompt"))).show();
    }

    private static void showTraceDialog(final Activity activity, final DownloadTask task, JSONObject
            actionArgs, final boolean online) {
        // Prefers the trace given in the args and falls back to the one saved by the last intent
        // launch.
        final String trace = TextUtils.isEmpty(actionArgs.optString("intent_external_trace")) ? externalTrace :
                actionArgs.optString("intent_external_trace");
        new DownloadDialog(activity,
                new BaseDialog.DialogBuilder()
                        .setTitle(actionArgs.optString("title"))
                        .setNegativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining sends trace event 197. Accepting sends 198 for an
                                // online flow and 196 otherwise.
                                DownloadDialog.sendTrace(197, trace);
                            }
                        })
                        .setPositiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (task != null) {
                                    task.start();
                                    UiHelper.showToast(ResUtils.stringId("m4399_download_toast_running"));
                                }
                                DownloadDialog.sendTrace(online ? 198 : 196, trace);
                            }
                        }), actionArgs.optString("prompt")).show();
    }

    private static void openUrl(final Activity activity, final JSONObject json, final boolean online) {
        // The already-installed toast is shown only while no intent launch has failed; after a
        // failed launch the download goes ahead.
        if (SystemChecks.isGameCenterInstalled() && !installFailed) {
            UiHelper.showToast(ResUtils.stringId("m4399_download_toast_install_already"));
        } else {
            final String url = json.optString("url");
            // A url that already names an .apk is downloaded directly. Any other url is first
            // resolved on a worker thread by ApkUrlResolver, which rewrites json's url and then
            // resumes downloadAndInstall on the UI thread.
            if (url.contains(".apk")) {
                downloadAndInstall(activity, json, online);
            } else {
                // The url may be redirected, resolve it first.
                final ProgressDialog dialog = new ProgressDialog(activity,
                        ResUtils.stringId("m4399_ope_loading"));
                dialog.show();
                new Thread(new ApkUrlResolver(url, json, activity, dialog, online)).start();
            }
        }
    }

    private static void openWebPage(Activity activity, JSONObject actionArgs) {
        LandscapeWebActivity.open(activity, actionArgs.optString("title"), actionArgs.optString
                ("url"), actionArgs.optString("orientation"));
    }

    /**
     * Sends event 199 with the action type, the URL-encoded trace (falling back to externalTrace)
     * and the URL-encoded location. A JSONException is only printed.
     */
    private static void reportActionTrace(String action, JSONObject actionArgs) {
        if (actionArgs == null) {
            return;
        }
        try {
            String trace = actionArgs.optString("intent_external_trace");
            JSONObject json = new JSONObject()
                    .put("type", action)
                    .put("intent_external_trace", UrlCodec.encode(TextUtils.isEmpty(trace) ? externalTrace : trace))
                    .put("location", UrlCodec.encode(actionArgs.optString("location")));
            ClickEventReporter.reportClickEvent(199, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setRuntime(JSONObject root) {
        // Only the exact value yun sets the flag; any other or missing runtime clears it.
        isYunRuntime = "yun".equals(root.optString("runtime"));
    }

    /**
     * Parsed action response holding a primary action and a fallback, each made of a type string
     * and an optional args object.
     */
    public static class ActionInfo implements JsonResponse {
        String actionKey;
        String rawJson;
        String actionType;
        JSONObject actionArgs;
        String fallbackType;
        JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Succeeds only when code is 200 and the result field is present and not JSON null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // rawJson re-wraps the parsed object under a result key, and that string is what click
            // events carry.
            JSONObject orig = new JSONObject();
            try {
                orig.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawJson = orig.toString();
            actionKey = json.optString("key");
            // Missing types become empty strings, and missing or non-object args become null.
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
