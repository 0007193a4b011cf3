/*
 * Newer ID-card binding page, started as an HtmlFragment inside OperateActivity with the vice
 * dialog theme. launch stores one static callback. onViewCreated turns off transition animations,
 * makes the window translucent on API 26, checks OAuth state, attaches the "AppBridge" bridge,
 * registers a receiver and sizes the window from the assist config. The page calls send to set
 * verified, and onDestroy then refreshes the user, runs the anti tool check and reports SUCCESS.
 * The callback is only invoked after a verified close whose user fetch succeeds.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import app.ui.HtmlFragment;

import cn.m4399.operate.ImageAnimator;
import cn.m4399.operate.OAuthLoader;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import result.Result;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Static so launch can hand it to the instance that the builder creates; cleared once SUCCESS
     * is reported.
     */
    private static ResultCallback5<Void> resultCallback;
    /**
     * Set by send when the page reports verification; onDestroy syncs the account only when it is
     * true.
     */
    private boolean verified;
    /**
     * Registered in onViewCreated and unregistered in onDestroy after super.onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Same steps as in BindIdCardFragment, except that a failed fetch only shows a toast and
     * leaves the callback pending.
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
                                    if (LoginResults.needsRetry(popupData)) {
                                        UiHelper.showToastText(popupData.getMessage());
                                    } else {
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
                }
            }
        });
    }

    // On API 26, turns the activity translucent through hidden Activity methods
    private void setTranslucentWindow(Activity activity) {
        // On every other API level the method returns without touching the window.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // Clears the window and decor backgrounds so nothing opaque is drawn behind the page.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);

            // Reads the activity's current ActivityOptions through the hidden getActivityOptions
            // method so they can be passed on to convertToTranslucent.
            Method getActivityOptions =
                    Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            // The listener parameter type is a nested class of Activity, found by a simple-name
            // match because it cannot be referenced directly.
            Class[] classes = Activity.class.getDeclaredClasses();
            Class translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }

            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // Passes a null listener, so no completion callback is requested.
            convertToTranslucent.invoke(activity, null, options);

        } catch (Throwable t) {
            // Any reflection failure, such as a missing method, is only logged, and the background
            // changes made above stay in place.
            t.printStackTrace();
        }
    }

    /**
     * Stores the callback statically, then starts OperateActivity hosting this fragment in mode 0,
     * with the user token passed as the builder's title.
     */
    public static void launch(Activity activity, String url, String userToken,
            ResultCallback5<Void> callback) {
        resultCallback = callback;
        HtmlFragment.newBuilder()
                .fragment(NewBindIdCardFragment.class)
                .url(url)
                .mode(0)
                .title(userToken)
                .start(activity, ResUtils.styleId("m4399.Operate.ViceDialog.Theme"), OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Once the page load callback fires, the window is laid out in screen with inset decor
        // whenever the fragment is still attached.
        applyLoadCallback(new ResultCallback5<Void>() {
            @Override public void onResult(Result<Void> result) {
                if (getActivity() != null) {
                    getActivity().getWindow()
                            .setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
            }
        });
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();
        if (getActivity() != null) {
            // Zero resources turn off the window animation when the close animation is cancelled.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Only a verified session syncs the account here; an unverified close leaves the callback
        // untouched.
        if (verified) {
            syncAccountState();
        }
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        ViewUtils.unregisterReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (getActivity() != null) {
            // Zero resources turn off the enter transition for the hosting activity.
            getActivity().overridePendingTransition(0, 0);
        }

        setTranslucentWindow(getActivity());

        // If no user is logged in, the fragment closes; codes 606 to 609 get the account error
        // dialog and other failures a toast.
        OAuthLoader.request(new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> res) {
                OauthModel oauth = res.getData();
                if (oauth != null && oauth.isLoggedIn()) {
                    // Go on
                } else {
                    closeFragment();
                    if (res.getCode() == 606
                            || res.getCode() == 607
                            || res.getCode() == 608
                            || res.getCode() == 609) {
                        AccountFlows.showErrorDialog(DeviceManager.getInstance().getActivity(),
                                res.getCode(), res.getMessage());
                        return;
                    }
                    UiHelper.showToastText(res.getMessage());
                }
            }
        });
        // Exposes send to the page under the name "AppBridge".
        JsBridge.attach(NewBindIdCardFragment.this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);

        receiver = ViewUtils.registerReceiver(getActivity(), null, "vice");
        // With the assist feature off, both close buttons are hidden, corner clipping is turned
        // off and the width and height in the window attributes are set to MATCH_PARENT; otherwise
        // ViewUtils resizes the window.
        if (!DeviceManager.getInstance().getInitState().assistConfig.enabled) {
            findView(ResUtils.viewId("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResUtils.viewId("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);

            ((CornerLinearLayout) findView(ResUtils.viewId("m4399_ope_id_cl_placeholder_container")))
                    .setClipDisabled(true);
            ((CornerLinearLayout) findView(ResUtils.viewId("m4399_ope_id_cl_container")))
                    .setClipDisabled(true);

            if (getActivity() != null) {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            ViewUtils.resizeWindow(getActivity());
        }

        // Starts the progress image animation, tinted with the m4399_ope_color_c6c6c6 colour
        // resource.
        ImageAnimator.start(((ImageView) findView(ResUtils.viewId("m4399_id_iv_cpb"))),
                ResUtils.color(ResUtils.colorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void send(String msg) {
        try {
            JSONObject response = new JSONObject(msg);
            JSONObject params = response.optJSONObject("params");
            String name = response.optString("name", "");

            // The three named events only mark verification; any other message marks it and closes
            // the fragment only when params.ok is "1", and a missing name falls to this default.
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
