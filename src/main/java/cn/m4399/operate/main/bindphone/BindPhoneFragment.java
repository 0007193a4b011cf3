/*
 * Shows a translucent web page in portrait and lets page scripts report a code and message through
 * the "bindPhoneCallback" bridge. Scripts call result to only record the pair, or onResult to
 * record it and close. onDestroy then passes the last recorded pair to the AuthCallback from
 * DeviceManager and restores the session provider's orientation.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.provider.DeviceManager;

import app.operate.ui.TranslucentBaseFragment;

public class BindPhoneFragment extends TranslucentBaseFragment {
    /**
     * -2 means the page never reported a code, so onDestroy sends 1 with the default cancel
     * message.
     */
    private int resultCode = -2;
    private String cancelMessage = ResUtils.getString(ResUtils.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        AuthCallback callback = DeviceManager.getInstance().getCloudInfo();
        // Codes 1 and 2 are both sent as 0, and -2 is sent as 1; any other code passes through.
        // For example, onResult(2, "ok") yields onResult(0, "ok").
        switch (resultCode) {
            case 1:
            case 2:
                callback.onResult(0, cancelMessage);
                break;
            case -2:
                callback.onResult(1, cancelMessage);
                break;
            default:
                callback.onResult(resultCode, cancelMessage);
                break;
        }

        setOrientation(SessionManager.getInstance().getProvider().getOrientation());

        super.onDestroy();
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        cancelMessage = message;

        closeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Page scripts reach onResult and result through this name.
        webView.addJavascriptInterface(this, "bindPhoneCallback");

        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        // Unlike onResult this does not close, so the pair is only reported when the fragment is
        // later destroyed.
        resultCode = code;
        cancelMessage = message;
    }
}
