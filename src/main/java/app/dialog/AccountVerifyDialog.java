/*
 * Shows an account verification web page in a full-screen panel whose title is the account. During
 * setup it first asks OAuthLoader for the login state; a null or logged-out result dismisses the
 * panel and gives the user an error dialog or a toast. After each page load, a script hands the
 * page body to the page's own TimeoutCheck. Its answer goes through the parent's timeout handling
 * and is also sent as an error report. A checker that matches URLs containing "result=success"
 * shows a confirm dialog, which records agreement and closes the panel.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.OAuthLoader;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.WebViewEventClient;

import result.Result;
import app.ui.BaseDialog;
import ui.MessageDialog;
import app.ui.NavigationBar;

public class AccountVerifyDialog extends ViceDialog {
    /**
     * Shown as the navigation bar title.
     */
    private final String account;

    /**
     * A fresh builder goes to the four-argument parent constructor, so this dialog uses gravity 0
     * and is full screen.
     */
    public AccountVerifyDialog(
            Activity activity, String url, String account, boolean adjustLayout) {
        super(activity, url, new BaseDialog.DialogBuilder(), adjustLayout);
        this.account = account;
    }

    @Override
    protected void setupViews() {
        // The parent setup runs first, so webView is already initialised, with its JS interface
        // and progress client, before its page client is set here.
        super.setupViews();

        OAuthLoader
                .request(new ResultCallback5<OauthModel>() {
                    @Override public void onResult(Result<OauthModel> result) {
                        OauthModel oauth = result.getData();
                        // A result with no data counts the same as one that is logged out. The
                        // panel is dismissed before any feedback is shown.
                        if (oauth == null || !oauth.isLoggedIn()) {
                            AccountVerifyDialog.this.dismiss();
                            // Codes 606-609 get the account error dialog, all others a toast
                            if (result.getCode() == 606 ||
                                    result.getCode() == 607 || result.getCode() == 608 || result.getCode() == 609) {
                                // The error dialog is shown over the activity held by
                                // DeviceManager, not over this dialog, which was just dismissed.
                                AccountFlows.showErrorDialog(DeviceManager.getInstance().getActivity(), result.getCode(),
                                        result.getMessage());
                            } else {
                                // Any other code, for example 500, ends in a toast of the result
                                // message.
                                UiHelper.showToastText(result.getMessage());
                            }
                        }
                    }
                });
        webView
                .setWebViewClient(new WebViewEventClient(getContext(), webView) {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The base client handles the page first, then the timeout script runs.
                        super.onPageFinished(view, url);

                        // The script passes the page's body HTML to
                        // window.TimeoutCheck.checkResponse. Its answer arrives in onResponse as
                        // data.
                        AccountVerifyDialog.this.webView.evaluateJs(
                                "javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                                new ResponseCallback() {
                                    @Override public void onResponse(String data, String url) {
                                        // This calls ViceDialog.handleResponse explicitly, so an
                                        // answer of "true" swaps in the timeout error view.
                                        AccountVerifyDialog.super.handleResponse(data, url);

                                        // A report goes out for every answer, not only timeouts.
                                        // It carries the raw answer, the web view's user agent and
                                        // the URL.
                                        new ErrorReport().setAction("webview.response")
                                                .setErrorResponse(data)
                                                .setUa(AccountVerifyDialog.this.webView.getUserAgent())
                                                .setUrl(url)
                                                .send();
                                    }
                                },
                                new ResponseChecker() {
                                    @Override public boolean onMatched(WebView view, String reason) {
                                        new MessageDialog(
                                                AccountVerifyDialog.this.getOwnerActivity(),
                                                new BaseDialog.DialogBuilder()
                                                        .setPositiveButton(ResUtils
                                                                        .getString("m4399_ope_confirm"),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // The confirm button closes this message first, then
                                                                        // stores agreement as true, then closes the owner
                                                                        // activity's panel through ViewUtils.close.
                                                                        dialog.dismiss();
                                                                        AccountFlows.setAgreed(
                                                                                true);
                                                                        ViewUtils.close(
                                                                                AccountVerifyDialog.this.getOwnerActivity());
                                                                    }
                                                                }
                                                        )
                                                        .setMessage(ResUtils.getString("m4399_ope_uc_change_pwd_warning_msg"))
                                        ).show();
                                        return true;
                                    }

                                    @Override public boolean matches(String url) {
                                        // The test is a plain substring test.
                                        // "…?result=success&x=1" matches, and so does
                                        // "result=successful", but "result=fail" does not.
                                        return url.contains("result=success");
                                    }
                                });
                    }
                });

        // The bar is built on the container view. Its close button dismisses only this dialog and
        // leaves the owner activity open.
        new NavigationBar(findViewById(ResUtils.getViewId("m4399_ope_id_container"))
        ).setTitle(account).setCloseListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AccountVerifyDialog.this.dismiss();
            }
        });
    }
}
