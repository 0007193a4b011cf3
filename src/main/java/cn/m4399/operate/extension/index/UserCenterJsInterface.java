/*
 * Serves as the JavaScript bridge for a user-center web page. Getter methods return JSON strings
 * built from current user, game, SDK and device state. Action methods parse their arguments and
 * open dialogs, fragments or activities, mostly by posting to the host activity's UI thread. Many
 * flows end by calling opeApi.personalSettingLayoutRefresh on the web view so the page redraws.
 * Face verification runs `faceVerify`, then `fVStatusHandle`, which shows a status dialog; its
 * buttons dispatch through `setOnClick`, which may switch account, exit, or call
 * `exitPopupHandle`.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.dialog.AccountVerifyDialog;
import app.dialog.ViceDialog;
import app.faceverify.FaceVerifyDialog;
import app.faceverify.FaceVerifyHelper;
import app.faceverify.FaceVerifyInfo;
import app.operate.ui.CustomerServiceLauncher;
import app.operate.ui.FullscreenImageDialog;
import app.ui.FragmentLauncher;
import app.ui.BaseDialog;
import ui.MessageDialog;
import app.ui.ProgressDialog;
import floatball.AssistController;
import floatball.GravityDetector;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.SdkLauncher;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.main.authenticate.AuthFlow;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.HttpClientHelper;
import result.Result;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The class provides JS API interface to interact with the html web view.
 */
@Keep
public class UserCenterJsInterface {
    /**
     * Host for every dialog and fragment opened here, and the target of every runOnUiThread post.
     */
    private final Activity activity;
    /**
     * Web view that receives JS callbacks, such as the settings refresh after bind or verify
     * flows.
     */
    private final AlWebView alWebView;
    /**
     * Hosting dialog: sdk reads its class name and window attributes, openNewWindow checks that it
     * is showing, and hidePlaceholder hides it.
     */
    private final Dialog dialog;
    /**
     * Echoed to the page only as the "cid" key in sdk.
     */
    private final String cid;
    /**
     * Notified with Result.EMPTY when the page calls hidePlaceholder.
     */
    private final ResultCallback5<Void> listener;

    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String cid, ResultCallback5<Void> listener) {
        this.activity = activity;
        this.alWebView = webView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * Re-verifies the current user with the anti tool and closes the face-verify dialog only when
     * no retry is needed.
     */
    private void exitPopupHandle(final Activity activity, final DialogInterface dialog) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        DeviceManager.getInstance().getAntiTool().verifyUser(DeviceManager.getInstance().getUser(),
                true, false, new ResultCallback5<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // The progress dialog is closed first, whatever the result.
                        progressDialog.dismiss();
                        // On a retry result the user sees a toast and the face-verify dialog stays
                        // open for another attempt.
                        if (LoginResults.needsRetry(result)) {
                            UiHelper.showToastText(result.message());
                            return;
                        }

                        dialog.dismiss();

                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                        // The session is cleared only for an accepted code; other codes still
                        // close the dialog and refresh the page.
                        if (LoginResults.isAcceptedCode(result)) {
                            LoginResults.clearSession();
                        }
                        // Every non-retry path clears the FV trigger and restarts the anti tool,
                        // which pairs with markShown when the dialog appears.
                        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.FV);
                        DeviceManager.getInstance().getAntiTool().restart(false);
                    }
                });
    }

    /**
     * Takes the status name chosen in faceVerify (success, limit or fail) and requests the dialog
     * content for the setting action. It then builds a dialog whose three buttons all route
     * through setOnClick with that button's func and orderNo.
     */
    private void fVStatusHandle(String status) {
        FaceVerifyHelper.requestFaceVerify(null, status, FaceVerifyHelper.ActionType.setting.value,
                new ResultCallback5<FaceVerifyInfo>() {
                    @Override
                    public void onResult(Result<FaceVerifyInfo> result) {
                        final FaceVerifyInfo info = result.data();
                        final FaceVerifyDialog faceDialog = new FaceVerifyDialog(UserCenterJsInterface.this.activity, info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The cast holds because this listener is attached only to
                                        // the face-verify dialog.
                                        setOnClick(UserCenterJsInterface.this.activity, (FaceVerifyDialog) dialog,
                                                info.primaryButton.func, info.primaryButton.orderNo);
                                    }
                                }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnClick(UserCenterJsInterface.this.activity, (FaceVerifyDialog) dialog,
                                        info.secondaryButton.func, info.secondaryButton.orderNo);
                            }
                        });
                        faceDialog.setAccountClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setOnClick(UserCenterJsInterface.this.activity, faceDialog,
                                        info.changeAccountButton.func, info.changeAccountButton.orderNo);
                            }
                        }).setDoubtClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The doubt link opens the customer service fragment inside
                                // OperateActivity with the URL from the verify info.
                                CustomerServiceLauncher.createRouter().setFragment(CustomerServiceFragment.class)
                                        .setTitle(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                        .setUrl(info.link.url)
                                        .start(activity, OperateActivity.class);
                            }
                        });
                        faceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // Marked only once the dialog is actually on screen, not when it
                                // is built.
                                DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.FV);
                            }
                        });
                        faceDialog.show();
                    }
                });
    }

    /**
     * obj is the button's func name and stat its order number, used only by face_detect. An
     * unmatched func does nothing and leaves the dialog open.
     */
    private void setOnClick(Activity activity, final Dialog dialog, String obj, String stat) {
        switch (obj) {
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "face_detect":
                // Clicks arrive on the UI thread, where runOnUiThread runs at once, so the new
                // verification starts before this dialog closes.
                faceVerify(stat);
                dialog.dismiss();
                break;
            case "kill_process":
                dialog.dismiss();
                // The anti tool is destroyed before exiting the app through the DeviceManager's
                // activity.
                DeviceManager.getInstance().getAntiTool().destroy();
                AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                // Unlike exit_popup, this closes the dialog locally with no server call.
                alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                break;
            case "go_to_gamebox":
                new GameBoxLauncher().from(ResUtils.getStringId("m4399_ope_game_box_from_index"))
                        .launch(DeviceManager.getInstance().getActivity());
                break;
            case "exit_game":
                // Finishes init with false, releases the session, stops the anti tool, then sends
                // the same close signal that onParentClick in UserCenterDialog sends.
                OperateSdk.finishInit(false, new InitCallback());
                SessionManager.getInstance().release();
                dialog.dismiss();
                DeviceManager.getInstance().getAntiTool().destroy();
                UserCenterHelper.sendClose(activity);
                break;
            case "exit_popup":
                // The dialog stays open here; exitPopupHandle closes it only after the server
                // answers.
                exitPopupHandle(activity, dialog);
                break;
        }
    }

    /**
     * Button-driven switch using login code 25. The face dialog closes and the page refreshes only
     * on success; on failure a toast appears and the dialog stays. The public switchAccount uses
     * code 22.
     */
    private void switchAccount(final Activity activity, final DialogInterface dialog) {
        AccountFlows.loginWithAgreement(activity, 25, new ResultCallback5<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                } else {
                    UiHelper.showToastText(result.message());
                }
            }
        });
    }

    @JavascriptInterface
    public void log(String method, String message) {
        Logger.verbose("%s, %s", method, message);
    }

    @JavascriptInterface
    public String user() throws JSONException {
        UserModel user = DeviceManager.getInstance().getUser();

        return new JSONStringer()
                .object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(SharedPrefs.getString("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // The pay snapshot may be null, and then "union" is sent as an empty string.
        PayConfig snapshot = PayStatusManager.getInstance().getSnapshot();

        return new JSONStringer()
                .object()
                .key("union").value(null == snapshot ? "" : snapshot.gameUnion)
                .key("key").value(SessionManager.getInstance().getProvider().getGameKey())
                .key("gameName").value(DeviceManager.getInstance().getInitState().gameInfo.gameName)
                .key("pkgName").value(AppContext.getContext().getPackageName())
                .key("clientId").value(DeviceManager.getInstance().getInitState().gameInfo.clientId)
                .key("boxId").value(DeviceManager.getInstance().getInitState().communityInfo.boxId)
                .key("forumId").value(DeviceManager.getInstance().getInitState().communityInfo.forumId)
                .key("circleId").value(DeviceManager.getInstance().getInitState().communityInfo.circleId)
                .key("orientation").value(SessionManager.getInstance().getProvider().getOrientation())
                .key("team").value(DeviceManager.getInstance().getInitState().gameInfo.team)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer()
                .object()
                .key("installed").value(SystemChecks.isGameCenterInstalled())
                .key("udid").value(DeviceManager.getInstance().getStoredUdid())
                .key("versionName").value(AppUtils.loadGameBoxVersionName())
                .key("versionCode").value(AppUtils.getGameBoxVersionCode())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        // The close button is 64×20 dp in portrait and 16×48 dp otherwise, converted to px for the
        // window maths below.
        final boolean portraitMode = DeviceManager.getInstance().getNetworkSwitch().isPortrait();
        final int width = ResUtils.dp2px(portraitMode ? 64 : 16);
        final int height = ResUtils.dp2px(portraitMode ? 20 : 48);
        // The runtime class name of the hosting dialog is compared as a string, so only that exact
        // coupon dialog class gets the pay text; any other dialog, including a subclass, gets the
        // general text.
        int resId = "cn.m4399.operate.recharge.coupon.CouponObtainDialog".equals(dialog.getClass().getName()) ?
                ResUtils.getStringId("m4399_ope_could_game_coupon_pay") :
                ResUtils.getStringId("m4399_ope_could_game_coupon_general");
        String source = ResUtils.getString(resId);
        JSONStringer stringer = new JSONStringer()
                .object()
                // portrait
                .key("isPortrait").value(portraitMode)
                .key("source").value(source)
                .key("device").value(DeviceManager.getInstance().getDeviceInfo())
                .key("env").value(DeviceManager.getInstance().getEncryptedUdid())
                // Sdk version
                .key("versionName").value(AppUtils.getSerialNumber())
                .key("versionCode").value(AppUtils.getSdkVersionCode())
                // Browser
                .key("ua").value(AppContext.getUaInfo().getUserAgent())
                // Whether screen record is supported
                .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ScreenRecorder.isSupported())
                .key("cid").value(cid);
        // Window measurements are added only on API 23 and later, so the page must cope without
        // the width and height keys on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each px value is doubled before dp conversion, and the close width is taken off
            // width and viceWidth. If px2dp divides by a density of 2, a 720 px portrait window
            // gives 1440/2 = 720 dp minus 128 dp (64 dp close width, doubled) = 592 dp.
            stringer
                    .key("width").value(ResUtils.px2dp(ViewUtils.getWindowAttr(dialog.getWindow(), "width") * 2) -
                    ResUtils.px2dp(width * 2))
                    .key("height").value(ResUtils.px2dp(ViewUtils.getWindowAttr(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(ResUtils.px2dp(ViewUtils.getWindowAttr(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(ResUtils.px2dp(ViewUtils.getWindowAttr(dialog.getWindow(), "viceWidth") * 2) -
                    ResUtils.px2dp(width * 2))
                    // Close button's width and height
                    .key("closeWidth").value(ResUtils.px2dp(width * 2))
                    .key("closeHeight").value(ResUtils.px2dp(height * 2));
        }

        return stringer.endObject().toString();
    }

    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer()
                .object()
                .key("model").value(Build.MODEL)
                .key("version").value(BuildInfo.version)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(BuildInfo.getNetworkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // Passes the URL to domain recovery, which may return it rewritten to a working domain.
        return HttpClientHelper.getDomainRecovery().resolveUrl(url);
    }

    @JavascriptInterface
    public void reportDomain(String domain, int errorCode) {
        // Lets the page report a failing domain and its error code back to domain recovery.
        HttpClientHelper.getDomainRecovery().reportDomain(domain, errorCode);
    }

    /**
     * content must be a JSON object of key to int. Each entry is stored under "uid-key" and saved
     * after every entry. The result is the whole record map with the current uid prefix removed.
     * For example, with uid 42, {"a":3} stores "42-a"=3 and returns a map that contains "a":3.
     */
    @JavascriptInterface
    public String sync(String content) throws JSONException {
        final CouponDelayManager manager = DeviceManager.getInstance().getCouponDelayManager();

        JSONObject data = new JSONObject(content);
        for (Iterator iterator = data.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();

            // A non-int value makes getInt throw, and the entries before it remain saved.
            manager.getRecords().put(DeviceManager.getInstance().getUser().uid + "-" + key, data.getInt(key));
            manager.save();
        }

        // replaceAll treats the prefix as a regex, and records of other users are returned with
        // their prefixes intact.
        return manager.getRecords().toString().replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
    }

    @JavascriptInterface
    public void forwardEvent(int reportCode, String extraData) {
        // Forwards a page click event and its extra data to the click-event reporter unchanged.
        ClickEventReporter.postEvent(reportCode, extraData);
    }

    @JavascriptInterface
    public boolean supportSensor() {
        return GravityDetector.isAvailable();
    }

    @JavascriptInterface
    public void setShowSphere(final boolean showSphere, final String sphereDirection) {
        // Writes go through the UI thread; getShowSphere reads the state directly on the calling
        // bridge thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().getNetworkSwitch().setSphereState(showSphere, sphereDirection);
            }
        });
    }

    @JavascriptInterface
    public boolean getShowSphere() {
        return DeviceManager.getInstance().getNetworkSwitch().isSphereShown();
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the window for the host activity through ViewUtils, posted to the UI
                // thread.
                ViewUtils.hideWindow(activity);
            }
        });
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the system settings screen from the host activity.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the sub window opened by openNewWindow through ViewUtils.
                ViewUtils.closeWindow(activity);
            }
        });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String realnameHttpUri, final String frontendUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback refreshes the page on any result, not only on success.
                NewBindIdCardFragment.launch(activity, realnameHttpUri, frontendUrl, new ResultCallback5<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        // To refresh the settings page after bind idcard done.
                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(final String hexColor, final String bindPhoneHttpUri, final boolean openClosed) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, hexColor,
                        bindPhoneHttpUri, openClosed);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface i) {
                        // Only result codes 1 and 2 refresh the page; dismissing with any other
                        // code does nothing.
                        switch (dialog.resultCode) {
                            case 1:
                            case 2:
                                // To refresh the settings page after bind phone done.
                                alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void authenticate(final String callbackScript) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AuthFlow().start(activity, new AuthCallback() {
                    @Override
                    public void onResult(int flag, String desc) {
                        // callbackScript is a JS function name supplied by the page, called with
                        // the auth flag and description.
                        alWebView.callJs(callbackScript, flag, desc);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void faceVerify(final String orderNum) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog covers the SDK launch and is closed first in the callback.
                final ProgressDialog progressDialog = ProgressDialog.show(activity,
                        ResUtils.getStringId("m4399_ope_loading"));
                SdkLauncher.launchWithStat(activity, DeviceManager.getInstance().getInitState().appId,
                        DeviceManager.getInstance().getUser().uid, orderNum,
                        new ResultCallback2() {
                            @Override
                            public void onResult(int resultCode, String resultDesc, String fvStat) {
                                progressDialog.dismiss();
                                // Code 184 shows only a toast with no status dialog. Otherwise 200
                                // maps to success, 201 to limit and anything else to fail; for
                                // example, 500 leads to fVStatusHandle("fail").
                                if (resultCode == 184) {
                                    // Just show error toast by returned result.
                                    UiHelper.showToastText(resultDesc);
                                    return;
                                }
                                String status = resultCode == 200
                                        ? FaceVerifyHelper.FaceStatus.success.name()
                                        : (resultCode == 201
                                        ? FaceVerifyHelper.FaceStatus.limit.name()
                                        : FaceVerifyHelper.FaceStatus.fail.name());
                                fVStatusHandle(status);
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String config) throws JSONException {
        // Parsed on the calling thread, so a malformed config throws back to JS before any UI work
        // is queued.
        final JSONObject jo = new JSONObject(config);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String titleColor = jo.optString("title");
                // The dialog can be cancelled only when a "btn_x" object is present.
                boolean canCancel = jo.optJSONObject("btn_x") != null;
                String description = jo.optString("content");
                String name = "";
                String url = "";
                // Only the first button and its first URL target are read; when they are absent,
                // name and url stay empty.
                JSONArray buttons = jo.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject re = buttons.optJSONObject(0);
                    if (re != null) {
                        name = re.optString("name");
                        JSONArray targets = re.optJSONArray("url");
                        if (targets != null) {
                            url = targets.optJSONObject(0).optString("value");
                        }
                    }
                }
                new CouponVerifyDialog(
                        activity, titleColor,
                        description, name, url,
                        canCancel,
                        new ResultCallback5<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                // Success is reported to the page inside the frame named
                                // couponIframe, not to the top-level page.
                                alWebView.evaluate("javascript:window.frames['couponIframe'].frameElement" +
                                        ".contentWindow.opeApi.onBindPhoneSuccess()");
                            }
                        }).show();
            }
        });
    }

    @JavascriptInterface
    public void performAction(String content) throws JSONException {
        // Parsed and launched on the calling thread, with no post to the UI thread.
        JSONObject jo = new JSONObject(content);
        ActionRouter.ActionInfo extra = new ActionRouter.ActionInfo();
        extra.parse(jo);
        ActionRouter.launchOnline(activity, extra);
    }

    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder()
                        .setPositiveButton(ResUtils.getStringId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming marks the agreement as accepted, closes the prompt
                                // and hides the window; cancel only closes the prompt.
                                AccountFlows.setAgreed(true);
                                dialog.dismiss();
                                ViewUtils.hideWindow(activity);
                            }
                        })
                        .setMessage(ResUtils.getStringId("m4399_ope_uc_logout_warning_msg"))
                        .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(final String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image viewer gets the current page URL along with the image URL.
                FullscreenImageDialog dialog = new FullscreenImageDialog(activity, alWebView.getUrl(),
                        imgUrl);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(final String videoUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the video in the full-screen fragment inside OperateActivity, passing the
                // URL as the VIDEO_URL extra.
                FragmentLauncher.create(activity, OperateActivity.class)
                        .fragment(FullScreenVideoFragment.class)
                        .extra("VIDEO_URL", videoUrl)
                        .launch();
            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recording starts only on API 21 and later, matching the screenRecordSupport flag
                // reported by sdk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenRecorder.start(activity);
                }
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // Login with code 22 runs when the game center is installed or account switching is not
        // enabled. Otherwise a game center download is offered. The login branch runs on the
        // calling thread, and the download branch runs on the UI thread.
        if (SystemChecks.isGameCenterInstalled()
                || !DeviceManager.getInstance().getInitState().switchInfo.accountSwitchable) {
            AccountFlows.loginWithAgreement(activity, 22, new ResultCallback5<UserModel>() {
                @Override
                public void onResult(Result<UserModel> result) {
                    if (!result.isSuccess()) {
                        UiHelper.showToastText(result.message());
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameCenterUpdater().downloadWithTipRes(activity, GameCenterUpdater.getUpdateInfo().downloadUrl, false,
                            ResUtils.getStringId("m4399_ope_game_box_from_switch"));
                }
            });
        }
    }

    @JavascriptInterface
    public void cancelAccountClick(final String hexColor, final String cancelAccountHttpUri, final boolean canCancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the account-cancel page in its own dialog with the colour, URL and cancel
                // flag from the page.
                CancelAccountHtmlDialog dialog = new CancelAccountHtmlDialog(
                        activity, hexColor, cancelAccountHttpUri, canCancel);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String userName, final String hexColor, final boolean canCancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the account check for a password change with the page-supplied user name,
                // colour and cancel flag.
                AccountVerifyDialog dialog = new AccountVerifyDialog(
                        activity, hexColor, userName, canCancel);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void serviceClick(String content) throws JSONException {
        final JSONObject jo = new JSONObject(content);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // optString gives "" for a missing serviceUrl, and optJSONObject gives null for a
                // missing config.
                new CustomerServiceLauncher().openCustomerService(activity,
                        jo.optString("serviceUrl"), jo.optJSONObject("config"));
            }
        });
    }

    @JavascriptInterface
    public void openNewWindow(String config) throws JSONException {

        // Parsed before posting, so bad JSON fails on the bridge thread.
        final JSONObject object = new JSONObject(config);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored when the hosting dialog is gone or hidden, so no sub window opens over
                // nothing.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                String title = object.optString("title");
                String url = object.optString("url");
                boolean showNavigation = object.optBoolean("showNavigationBar");
                boolean showCloseButton = object.optBoolean("closeVisibility");
                // There only be one sub window.
                ViewUtils.closeWindow(activity);
                // The title is used only when the navigation bar is shown; without it the title is
                // dropped.
                ViceDialog vice = showNavigation
                        ? new ViceDialog(activity, url, new BaseDialog.DialogBuilder().setTitle(title), showCloseButton)
                        : new ViceDialog(activity, url, showCloseButton);
                vice.show();
            }
        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is told first, and then the hosting dialog is hidden with GONE
                // through ViewUtils.
                listener.onResult(Result.EMPTY);
                ViewUtils.setDialogVisibility(dialog, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void kickOut(String content) throws JSONException {
        JSONObject jo = new JSONObject(content);
        // The error dialog with code 606 and the page's toast text is shown on DeviceManager's
        // activity, not on this bridge's activity, without a UI-thread post.
        AccountFlows.showErrorDialog(DeviceManager.getInstance().getActivity(), 606, jo.optString("toast"));
    }
}
