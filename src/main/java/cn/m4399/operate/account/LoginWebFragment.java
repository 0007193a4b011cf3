/*
 * Hosts the web login page and finishes logins whose OAuth callback URL the page reaches. Callback
 * URLs on four fixed hosts are not loaded in the WebView; the fragment fetches them as OauthModel
 * itself. When a response needs verification, a verify dialog runs and the URL is fetched again
 * with a captcha. This repeats until the verification codes stop, and the final result then goes
 * to LoginManager before the fragment closes. A JavaScript bridge and a downloader cover the game
 * box download and its OAuth flow. Activity results reach the same GameBoxOauth helper.
 */
package cn.m4399.operate.account;

import result.Result;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.DownloadTracker;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PairListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.io.File;

public class LoginWebFragment extends app.ui.HtmlFragment {

    /**
     * Created in initData and used by the bridge's doOauthLogin and by onActivityResult.
     */
    private GameBoxOauth oauthHelper;
    private String oauthAction;
    /**
     * A new dialog is created for each callback request; every end of the flow dismisses the
     * current one.
     */
    private app.ui.ProgressDialog loadingDialog;

    @Override
    protected boolean initData() {
        // Arguments must be present here; the action falls back to the default game center action.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new GameBoxOauth();

        return super.initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 支持 H5 页面使用微信登录
        webView.addJavascriptInterface(new WechatSupport(), "javaWechatLoginSupport");
        // The bridge and downloader are attached before the page loads so the loaded page can
        // already reach them.
        webView.setDownloader(new GameBoxDownloader());
        loadLoginPage();
        ImmersiveHelper.applyToActivity(getActivity());
    }

    private void requestOauthLogin(final String url) {
        loadingDialog = new app.ui.ProgressDialog(getActivity(), ResUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();

        // Failed responses end the login; accepted ones, verification codes included, go on to
        // verifyLogin.
        HttpRequestBuilder.get().setUrl(url).executeAsyncTyped(OauthModel.class,
                result -> {
                    if (!result.isSuccess()) {
                        onLoginFailed(url, result);
                    } else {
                        verifyLogin(url, result);
                    }
                });
    }

    private void onLoginFailed(String url, Result<OauthModel> result) {
        loadingDialog.dismiss();

        // The failure is reported with the callback URL, then handed to LoginManager, and only
        // then does the fragment close.
        new ErrorReport().setAction("login.web.calllback").setUrl(url)
                .setStatusCode(result.getCode()).setErrorResponse(result.getMessage()).send();

        LoginManager.getInstance().handleAuthResult(result);
        closeFragment();
    }

    private void verifyLogin(final String url, Result<OauthModel> result) {
        final OauthModel model = result.getData();
        if (model.needsVerify()) {
            // With the activity gone, no dialog can be shown, so the unverified result is passed
            // on as the final one.
            if (!SystemChecks.isAlive(getActivity())) {
                finishLogin(new Result<>(result));
                return;
            }

            new VerifyDialogFactory().show(getActivity(), model.verifyModel, "",
                    verifyResult -> {
                        if (verifyResult.isSuccess()) {
                            submitCaptchaLogin(url, verifyResult.getData());
                        } else if (ResUtils.getString(ResUtils.getStringId("m4399_ope_verify_cancelled"))
                                .equals(verifyResult.getMessage())) {
                            loadLoginPage();
                            loadingDialog.dismiss();
                        } else {
                            finishLogin(new Result<OauthModel>(verifyResult));
                        }
                    });
        } else {
            // Any accepted code that needs no verification, such as 102 or 607, finishes here;
            // quick login is then disabled.
            finishLogin(result);
            LoginManager.getInstance().disableQuickLogin();
        }
    }

    private void submitCaptchaLogin(final String url, VerifyResult verifyResult) {
        // The same callback URL is requested again with the captcha, and its answer takes the same
        // branches, so another verify prompt can follow.
        HttpRequestBuilder.get().setUrl(url).addQueryParam("captcha",
                verifyResult.getCaptcha()).executeAsyncTyped(OauthModel.class,
                new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (!result.isSuccess()) {
                            onLoginFailed(url, result);
                        } else {
                            verifyLogin(url, result);
                        }
                    }
                });
    }

    private void finishLogin(Result<OauthModel> result) {
        loadingDialog.dismiss();
        if (result.getData() != null && result.getData().user != null) {
            // The account type is saved only when the result carries a user.
            SharedPrefs.saveString("key_login_type", result.getData().user.accountType);
        }
        // The fragment closes before LoginManager receives the result.
        closeFragment();
        LoginManager.getInstance().handleAuthResult(result);
    }

    private void loadLoginPage() {
        // 加载登录页
        webView.loadUrl(entryUrl, new PairListener() {
                    @Override
                    public void onPair(String url, String response) {
                        // Each load result is first handled by the parent, then also sent as a
                        // report with the WebView's user agent.
                        LoginWebFragment.super.onLoadResult(url, response);

                        new ErrorReport().setAction("login.web.load_url").setUrl(url)
                                .setUa(webView.getUserAgent())
                                .setErrorResponse(response).send();
                    }
                },
                // callback
                new WebViewUrlHandler() {
                    @Override
                    public boolean shouldOverrideUrl(WebView webView, String url) {
                        // The fragment makes the request itself, and returning true keeps the
                        // WebView from loading the URL.
                        requestOauthLogin(url);
                        return true;
                    }

                    @Override
                    public boolean shouldOverride(String url) {
                        return url.startsWith("https://m.sdk-api.example/openapi/oauth-callback.html")
                                || url.startsWith("https://lct-m.sdk-api.example/openapi/oauth-callback.html")
                                || url.startsWith("https://ot-m.sdk-api.example/openapi/oauth-callback.html")
                                || url.startsWith("https://ext-sdk.sdk-api2.example/openapi/oauth-callback.html");
                    }
                }, new WebViewUrlHandler() {
                    @Override
                    public boolean shouldOverrideUrl(WebView webView, String url) {
                        // URLs containing "sdk_54kf" open the customer service screen in
                        // OperateActivity.
                        app.operate.ui.CustomerServiceLauncher.createRouter().url(url).start(getActivity(), OperateActivity.class);
                        return false;
                    }

                    @Override
                    public boolean shouldOverride(String url) {
                        return url.contains("sdk_54kf");
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // When the WebView cannot go back toward the entry page, back closes the fragment and
        // reports cancellation code 18; the press is always consumed.
        if (!webView.goBack(entryUrl)) {
            closeFragment();
            LoginManager.getInstance().handleAuthResult(new Result<OauthModel>(18,
                    false, ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }

        return true;
    }

    private static class GameBoxDownloader extends DownloadTracker {
        @Override
        protected void showDownloadToast(DownloadTask task) {
            // The status is looked up per URL and game center package. Status 2 only toasts, 8
            // installs an existing file or restarts the download, 0 only logs, and any other
            // starts the download.
            switch (DownloadTracker.getOrCreateTask(task.getUrl(), "com.m4399.gamecenter").queryStatus()) {
                case 2:
                    UiHelper.showToast(ResUtils.getStringId("m4399_download_toast_running"));
                    break;
                case 8:
                    // A finished status whose file is gone starts the download again.
                    if (new File(task.getFilePath()).exists()) {
                        UiHelper.showToast(
                                AppUtils.startInstallActivity(task.getFilePath())
                                        ? ResUtils.getStringId("m4399_download_toast_success")
                                        : ResUtils.getStringId("m4399_download_toast_open_file"));
                    } else {
                        UiHelper.showToast(ResUtils.getStringId("m4399_download_toast_pending"));
                        task.start();
                    }
                    break;
                case 0:
                    Logger.verboseObject("game box already download and use it");
                    break;

                default:
                    task.start();
                    UiHelper.showToast(ResUtils.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }

        @Override
        public void showToastForUrl(String url) {
            // URL toasts are redirected to the file-based toast for the game center package.
            super.showToastForFile(url, "com.m4399.gamecenter");
        }
    }

    @Keep
    public class WechatSupport {

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (!SystemChecks.isAlive(getActivity())) return;
            // The download toast touches the UI, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DownloadTracker().showToastForFile(DeviceManager.getInstance()
                                    .getInitState().gameBoxConfig.downloadUrl,
                            "com.m4399.gamecenter");
                }
            });
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return SystemChecks.isWeChatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return SystemChecks.isGameCenterInstalled();
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the same status codes GameBoxDownloader switches on.
            return DownloadTracker.getOrCreateTask(url, "com.m4399.gamecenter").queryStatus();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // The OAuth outcome comes back through onActivityResult to the same helper.
            oauthHelper.startGameBoxOauth(LoginWebFragment.this, oauthAction);
        }
    }
}
