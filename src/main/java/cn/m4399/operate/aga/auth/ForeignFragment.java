/*
 * Hosts a web page for foreign or real-name account verification and exposes two JavaScript
 * bridges to it. When the page signals success through send, or asks to close through
 * finishActivity, needsRefresh is set. onDestroy then reloads the user and re-runs the
 * anti-addiction check. If that check does not ask for a retry, open SecondaryDialogs are told to
 * close through a broadcast and the anti tool restarts.
 */
package cn.m4399.operate.aga.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.operate.ui.TranslucentBaseFragment;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.addiction.anti.SecondaryDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import result.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreign account authorization web page.
 */
public class ForeignFragment extends TranslucentBaseFragment {

    /**
     * Written from the JavaScript bridge methods and read once in onDestroy, which decides whether
     * to refresh the account.
     */
    private boolean needsRefresh;

    /**
     * Refresh account info, trigger re-login.
     */
    private void refreshAccount() {
        // The answers come after this page is gone, so the app's context sends the broadcast.
        final Context app = getActivity().getApplicationContext();
        // The user is fetched first, and then the fresh user is passed to verifyUser. A failure at
        // either step only shows a toast.
        DeviceManager.getInstance().fetchUser(new ResultCallback5<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.success()) {
                    DeviceManager.getInstance().getAntiTool().verifyUser(result.data(), false,
                            true, new ResultCallback5<PopupConfig2>() {
                                @Override
                                public void onResult(Result<PopupConfig2> result) {
                                    // When the result asks for a retry, nothing is closed or
                                    // restarted. Otherwise open dialogs get CLOSE_ACTION, the
                                    // session is cleared on a success code, and the anti tool
                                    // restarts either way.
                                    if (LoginResults.needsRetry(result)) {
                                        UiHelper.showToastText(result.message());
                                    } else {
                                        Intent intent = new Intent(SecondaryDialog.CLOSE_ACTION);
                                        app.sendBroadcast(intent);
                                        if (LoginResults.isSuccessCode(result)) {
                                            LoginResults.clearSession();
                                        }
                                        DeviceManager.getInstance().getAntiTool().restart(false);
                                    }
                                }
                            });
                } else {
                    UiHelper.showToastText(result.message());
                }
            }
        });
        // This runs right after fetchUser is started, so the init callback gets SUCCESS whatever
        // the fetch later returns.
        if (DeviceManager.getInstance().getInitCallback() != null) {
            DeviceManager.getInstance().getInitCallback().onResult(Result.SUCCESS);
        }
    }

    @Override
    public void onDestroy() {
        if (needsRefresh) {
            refreshAccount();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Two bridge objects are registered under separate names: "android" serves device and
        // finishActivity, and "AppBridge" serves send on this fragment. Both are added before
        // super.onViewCreated runs.
        webView.addJavascriptInterface(new ForeignJsInterface(), "android");
        webView.addJavascriptInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void send(String json) {
        try {
            // A missing name becomes an empty string, which matches none of the three event names.
            String name = new JSONObject(json).optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                // Refresh the account when the page is destroyed
                needsRefresh = true;
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and needsRefresh is left unchanged.
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {

        @JavascriptInterface
        public String device() {
            return DeviceManager.getInstance().getDeviceInfo();
        }

        @JavascriptInterface
        public void finishActivity(String target) {
            // Refresh the account when the page is destroyed
            needsRefresh = true;
            // The flag is set before close, so the destroy that follows will refresh the account.
            ForeignFragment.this.close();
        }
    }
}
