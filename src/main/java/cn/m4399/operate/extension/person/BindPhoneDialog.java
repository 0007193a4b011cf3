/*
 * Hosts the phone-binding web page in a dialog and records the result code that the page sends.
 * setupContent builds the base content, checks OAuth state and dismisses the dialog when no user
 * is logged in. It then attaches the "bindPhoneCallback" bridge so the page can call onResult or
 * result. resultCode keeps its starting value of -2 if the page never reports.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import app.dialog.ViceDialog;
import app.ui.BaseDialog;

import cn.m4399.operate.OAuthLoader;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.DeviceManager;

import result.Result;

public class BindPhoneDialog extends ViceDialog {
    /**
     * Stays -2 until the page calls onResult or result.
     */
    public int resultCode = -2;

    public BindPhoneDialog(Activity activity, String url, String title,
            boolean isThemeDisabled) {
        super(activity, title,
                new BaseDialog.DialogBuilder().url(url), isThemeDisabled);
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onResult(int code, String phone) {
        // The phone argument is ignored; unlike result, this call also closes the dialog.
        resultCode = code;
        dismiss();
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void result(int resultCode, String phone) {
        this.resultCode = resultCode;
    }

    @Override
    protected void setupContent() {
        super.setupContent();
        OAuthLoader.request(new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> res) {
                OauthModel oauth = res.getData();
                // A logged-in user leaves the dialog open; any other outcome dismisses it.
                if (oauth != null && oauth.isLoggedIn()) {
                    // Go on
                } else {
                    dismiss();
                    // Codes 606 to 609 get the account error dialog and stop there; any other
                    // failure only shows a toast with the message.
                    if (res.getCode() == 606
                            || res.getCode() == 607
                            || res.getCode() == 608
                            || res.getCode() == 609) {
                        AccountFlows.showErrorDialog(
                                DeviceManager.getInstance().getActivity(), res.getCode(),
                                res.getMessage());
                        return;
                    }
                    UiHelper.showToastText(res.getMessage());
                }
            }
        });
        JsBridge.attach(BindPhoneDialog.this, "bindPhoneCallback");
    }
}
