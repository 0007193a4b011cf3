/*
 * Shows the ID-card binding web page in a corner fragment and reports the outcome to one static
 * callback. openBindIdCard stores the callback, request code, theme and mode in static fields,
 * then checks OAuth state before launching, so the fragment instance reads those statics later in
 * onViewCreated. The page talks back through send over the "AppBridge" bridge, which sets
 * verified. onDestroy then either refreshes the user and runs the anti tool check before reporting
 * success, or reports cancellation. Each report on the callback in this class is followed by
 * clearing it.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.ui.NavigationBar;
import app.ui.ProgressDialog;

import cn.m4399.operate.OAuthLoader;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

import result.Result;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Set by send when the page reports a finished verification; onDestroy uses it to choose
     * between syncing the account and reporting CANCELLED.
     */
    private boolean verified;
    /**
     * Static so the launching call and the later fragment instance share it; a second open
     * replaces any callback still pending.
     */
    private static ResultCallback5<Void> resultCallback;
    /**
     * Stays -1 until openBindIdCard stores a code, which onViewCreated passes to
     * onVisibilityChanged.
     */
    private static int requestCode = -1;
    /**
     * 1 when no url was given and 0 otherwise; only mode 0 gets the close tool in setupNavTools.
     */
    private static int loginMode;
    private static int themeId;
    /**
     * Starts true and keeps the last value written by openBindIdCardWithNav, because nothing in
     * this class resets it.
     */
    private static boolean navToolsEnabled = true;

    public static void openBindIdCard(final Activity activity, boolean orientation,
                                      int requestCode, final String url, final String userToken,
                                      ResultCallback5<Void> cc) {
        BaseCornerFragment.fullScreen = orientation;
        resultCallback = cc;
        BindIdCardFragment.requestCode = requestCode;
        // Full-screen mode uses the platform full-screen theme and every other case the
        // translucent activity theme, which onViewCreated compares against.
        BindIdCardFragment.themeId = BindIdCardFragment.fullScreen
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent");
        loginMode = url == null ? 1 : 0;

        final ProgressDialog loading =
                new ProgressDialog(activity, ResUtils.stringId("m4399_ope_loading"));
        // The fragment is launched only when the request succeeds and reports a logged-in user or
        // one that needs verification; a failed request goes straight to the callback.
        OAuthLoader.request(new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> res) {
                loading.dismiss();

                if (res.isSuccess()) {
                    OauthModel oauth = res.getData();
                    if ((oauth != null && oauth.isLoggedIn())
                            || (oauth != null && oauth.needsVerify())) {
                        launchCorner(activity, BindIdCardFragment.class, loginMode, themeId,
                                userToken, url);
                    } else {
                        // A successful request with no usable login state shows the error dialog
                        // on the current activity instead of launching.
                        AccountFlows.showErrorDialog(DeviceManager.getInstance().getActivity(),
                                res.getCode(), res.getMessage());
                    }
                } else {
                    // Wraps the failed result so its code and message reach the caller as a
                    // Result<Void>.
                    resultCallback.onResult(new Result<Void>(res));
                    resultCallback = null;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void openBindIdCardWithNav(Activity activity, boolean orientation,
                                             int requestCode, String url, String userToken,
                                             boolean navToolsEnabled, ResultCallback5<Void> cb) {
        openBindIdCard(activity, orientation, requestCode, url, userToken, cb);
        // Set after openBindIdCard returns; onViewCreated reads it to decide whether to add the
        // nav tools.
        BindIdCardFragment.navToolsEnabled = navToolsEnabled;
    }

    /**
     * Re-fetches the user after a verified session. On success it hands the fresh user to the anti
     * tool check and reports SUCCESS without waiting for that check; on failure it shows the
     * message and forwards the failed result.
     */
    private void syncAccountState() {
        DeviceManager.getInstance().fetchUser(new ResultCallback5<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    DeviceManager.getInstance().getAntiTool()
                            .check(result.getData(), false, true, new ResultCallback5<PopupConfig2>() {
                                @Override
                                public void onResult(Result<PopupConfig2> popupData) {
                                    // When the check asks for a retry, only its message is shown
                                    // and proceed is not called.
                                    if (LoginResults.needsRetry(popupData)) {
                                        UiHelper.showToastText(popupData.getMessage());
                                    } else {
                                        // A success code clears the stored login session before
                                        // the anti tool proceeds.
                                        if (LoginResults.isSuccessCode(popupData)) {
                                            LoginResults.clearSession();
                                        }
                                        DeviceManager.getInstance()
                                                .getAntiTool().proceed();
                                    }
                                }
                            });
                    if (resultCallback != null) {
                        resultCallback.onResult(Result.SUCCESS);
                        resultCallback = null;
                    }
                } else {
                    // 获取用户信息失败，提示错误信息
                    UiHelper.showToastText(result.getMessage());
                    if (resultCallback != null) {
                        resultCallback.onResult(new Result<Void>(result));
                        resultCallback = null;
                    }
                }
            }
        });
    }

    private void setupNavTools() {
        // Only mode 0, where a url was supplied, gets a single-text tool whose click closes the
        // corner.
        if (loginMode == 0) {
            new NavigationBar(findView(ResUtils.viewId("m4399_ope_id_ll_container")))
                    .addTool(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissCorner();
                                }
                            });
        }
    }

    @Override
    protected void dismissCorner() {
        if (getActivity() != null) {
            UserCenterHelper.sendClose(getActivity());
        }
        closeFragment();
    }

    @Override
    public void onDestroy() {
        // Destruction is where the outcome is reported: verified leads to syncAccountState,
        // anything else to CANCELLED if a callback is still pending.
        if (verified) {
            syncAccountState();
        } else {
            if (null != resultCallback) {
                resultCallback.onResult(Result.CANCELLED);
                resultCallback = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Exposes send to the page under the name "AppBridge".
        JsBridge.attach(BindIdCardFragment.this, "AppBridge");
        // onVisibilityChanged is skipped only for the translucent theme on API 26; any other theme
        // or API level gets it with the stored request code.
        if (themeId != ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent") ||
                Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            onVisibilityChanged(requestCode);
        }
        super.onViewCreated(view, savedInstanceState);
        if (navToolsEnabled) {
            setupNavTools();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void send(String msg) {
        try {
            JSONObject response = new JSONObject(msg);
            JSONObject params = response.optJSONObject("params");
            // A missing name becomes the empty string and so falls to the default branch.
            String name = response.optString("name", "");

            // The three named events only mark verification and leave the page open; any other
            // message marks it and closes the fragment only when params.ok is the string "1".
            switch (name) {
                case "sec:abroad/realname/success":
                case "sec:guardian/updated":
                case "sec:realname/updated":
                    verified = true;
                    break;
                default:
                    if (params != null && "1".equals(params.optString("ok"))) {
                        verified = true;
                        closeFragment();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
