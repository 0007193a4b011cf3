/*
 * Full-screen form of the phone-binding page. It builds a full-screen dialog with the support HTML
 * layout and the platform full-screen theme, and exposes the same onResult and result calls under
 * "bindPhoneCallback". Unlike BindPhoneDialog it runs no login check before the page loads.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import app.operate.ui.WebSupportDialog;
import app.ui.BaseDialog;

import cn.m4399.operate.ResUtils;

public class BindPhoneFullScreenDialog extends WebSupportDialog {
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity,
                url, 2,
                new BaseDialog.DialogBuilder()
                        .fullScreen(true)
                        .orientation(-1)
                        .layout(ResUtils.layoutId("m4399_ope_support_fragment_html"))
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onResult(int code, String phone) {
        // The phone number is ignored; unlike result, this call also closes the dialog.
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
        JsBridge.attach(BindPhoneFullScreenDialog.this, "bindPhoneCallback");
    }
}
