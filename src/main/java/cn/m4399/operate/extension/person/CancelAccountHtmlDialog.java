/*
 * Hosts the account-cancellation web page and lets it act on the app through the "AppBridge"
 * bridge. setupContent dismisses the dialog when OAuth reports no logged-in user, showing the
 * error dialog for codes 606 to 609 and a toast for other failures. The page can read the stored
 * login type, ask to log out, or finish. A successful finish calls ViewUtils.finishAll on the
 * current activity, while a failed one only dismisses this dialog.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import app.dialog.ViceDialog;
import app.ui.BaseDialog;

import cn.m4399.operate.OAuthLoader;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.provider.DeviceManager;

import result.Result;

public class CancelAccountHtmlDialog extends ViceDialog {

    public CancelAccountHtmlDialog(Activity activity, String url, String title,
            boolean isThemeDisabled) {
        super(activity, title,
                new BaseDialog.DialogBuilder().url(url), isThemeDisabled);
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void finish(boolean isSuccess) {
        // The success flag from the page selects between finishAll on the current activity and a
        // plain dismiss.
        if (isSuccess) {
            ViewUtils.finishAll(DeviceManager.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLoginType() {
        // Falls back to "4399" when no login type has been stored.
        return SharedPrefs.getString("key_login_type", "4399");
    }

    @Keep
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logout() {
        // JavascriptInterface calls arrive on a WebView background thread, so the logout work is
        // posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Marks agreement as given, then sends the close to the user center for the
                // current activity.
                AccountFlows.setAgreed(true);
                UserCenterHelper.sendClose(DeviceManager.getInstance().getActivity());
            }
        });
    }

    @Override
    protected void setupContent() {
        super.setupContent();
        OAuthLoader.request(new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> res) {
                OauthModel oauth = res.getData();
                if (oauth != null && oauth.isLoggedIn()) {
                    // Go on
                } else {
                    dismiss();
                    // Codes 606 to 609 get the account error dialog and return early; other
                    // failures only show a toast.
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
        JsBridge.attach(CancelAccountHtmlDialog.this, "AppBridge");
    }
}
