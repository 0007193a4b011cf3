package cn.m4399.operate.account;

import cn.m4399.operate.ParamMap;
import result.Result;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.SessionState;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.GameBoxInfoCopy;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.KeyValueBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PrivacyInfo;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.RequestOptions;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SdkFacade;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controller for managing quick login of third parts.
 */
class QuickLoginController {
    /**
     * Build the formatted privacy policy with the operator's privacy.
     * <p>
     * + privacy with the operator
     * + extra privacies
     *
     * @param leftLink  The listener of the left link
     * @param rightLink The listener of the right link
     */
    private PrivacyPolicyConfig buildPrivacyInfo(View.OnClickListener leftLink,
                                                 View.OnClickListener rightLink) {

        SessionState authInfo = login.LoginManager.getInstance().getSessionState();
        JSONArray privacies = authInfo.getPrivacies();

        // One slot more than the server privacies is allocated, because slot 0 always holds the
        // operator privacy.
        int size = privacies.length();
        StringBuilder pagePrivacy = new StringBuilder(
                ResUtils.getString(ResUtils.string("m4399_login_account_privacy_basic")));

        PrivacyInfo.Privacy[] otherPrivacies = new PrivacyInfo.Privacy[size + 1];
        // Privacy with the operator.
        otherPrivacies[0] = new PrivacyInfo.OperatorPrivacy(
                ResUtils.color("m4399_ope_color_666666"));
        // Other privacies
        if (size > 0) {
            // The conjunction is added once, before the first extra privacy, and only when the
            // server sent at least one.
            pagePrivacy.append(ResUtils.getString(ResUtils.string("m4399_ope_quick_auth_and")));
        }
        for (int i = 0; i < size; ++i) {
            JSONObject privacy = privacies.optJSONObject(i);
            // A non-object entry is skipped, which leaves its array slot null and its placeholder
            // number unused.
            if (privacy == null) {
                continue;
            }

            // Placeholders are numbered from 2 because %1$s belongs to the operator privacy; with
            // two entries the text gains 《%2$s》、《%3$s》.
            pagePrivacy.append(i == 0 ? "《%" : "、《%").append(i + 2).append("$s》");
            // Entry i goes to slot i + 1, matching placeholder i + 2 in the format string.
            otherPrivacies[i + 1] = new PrivacyInfo.UrlPrivacy(
                    privacy.optString("name"),
                    ResUtils.getColor(ResUtils.color("m4399_ope_color_666666")),
                    privacy.optString("url"));
        }

        return new PrivacyPolicyConfig()
                .setOptions(authInfo.getOptions())
                .setPageSpec(new PrivacyInfo(pagePrivacy.toString(), otherPrivacies))
                .setLinks(
                        new PrivacyPolicyConfig.ClickableLink(
                                ResUtils.id("m4399_ope_extra_login_left"), leftLink
                        ),
                        new PrivacyPolicyConfig.ClickableLink(
                                ResUtils.id("m4399_ope_extra_login_right"), rightLink
                        )
                );
    }

    /**
     * Get the controller of {@link LoginManager}
     *
     * @return The controller of {@link LoginManager}
     */
    private LoginManager getController() {
        return LoginManager.getInstance();
    }

    /**
     * Verify authentication info, and fetch oauth token. Network call.
     *
     * @param activity     fetching needs activity to show a tip.
     * @param refreshToken The refresh token of the third platform account.
     * @param scopes       The authorized scopes.
     */
    private void loginByAccount(final Activity activity, final String refreshToken,
                                final String scopes) {
        // A successful token exchange may still ask for a captcha, so it goes through
        // handleLoginResult instead of straight to the controller.
        DeviceManager.getInstance()
                .refreshUserInfo(refreshToken, scopes, "",
                        new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (result.isSuccess()) {
                            handleLoginResult(activity, result, refreshToken, scopes);
                        } else {
                            // Failures are reported and then passed to the login manager as they
                            // are.
                            finishLogin(activity, result);
                        }
                    }
                });
    }

    /**
     * Verify captcha, and fetch oauth token. Network call.
     *
     * @param activity     fetching needs activity to show a tip.
     * @param refreshToken The refresh token of the third platform account.
     * @param scopes       The authorized scopes.
     * @param verifyResult The verification result including captcha
     */
    private void loginByCaptcha(final Activity activity, final String refreshToken,
                                final String scopes, VerifyResult verifyResult) {
        // The params for captcha verifying.
        ParamMap<String, String> params = DeviceManager.getInstance()
                .buildRequestParams(scopes)
                .with("captcha", verifyResult.getCaptcha())
                .with("refresh_token", refreshToken);

        // Same outcome handling as loginByAccount: a captcha login may ask for verification again.
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (result.isSuccess()) {
                            handleLoginResult(activity, result, refreshToken, scopes);
                        } else {
                            finishLogin(activity, result);
                        }
                    }
                });
    }

    /**
     * Finish a session of quick-login.
     *
     * @param result The result.
     */
    private void finishLogin(Activity activity, Result<OauthModel> result) {
        new ErrorReport()
                .setAction("login.auth.refresh_token")
                .setActivity(activity)
                .setStatusCode(result.code())
                .setErrorResponse(result.message())
                .send();
        // Reporting comes first, then the result is handed over, so the report is sent even if
        // handling the result throws.
        getController().handleAuthResult(result);
    }

    /**
     * Handle auths result.
     *
     * @param result       The oauth result(contains user info or verify config). Network call.
     * @param refreshToken The refresh token of the third platform account.
     * @param scopes       The authorized scopes.
     * @param activity     fetching needs activity to show a tip.
     */
    private void handleLoginResult(final Activity activity, Result<OauthModel> result,
                                   final String refreshToken, final String scopes) {

        OauthModel oauthInfo = result.data();
        // When verification is needed, the result is not passed on until the dialog finishes and
        // the captcha login returns.
        if (oauthInfo.needsVerify()) {
            new VerifyDialogFactory().show(activity, oauthInfo.verifyModel,
                    scopes, new ResultCallback5<VerifyResult>() {
                        @Override
                        public void onResult(Result<VerifyResult> result) {
                            if (result.isSuccess()) {
                                // verify ok
                                loginByCaptcha(activity, refreshToken, scopes, result.data());
                            } else {
                                // verify failed
                                getController().disableQuickLogin();
                                // A failed or cancelled verification also turns quick login off
                                // before the failure is passed on.
                                getController().handleAuthResult(new Result<OauthModel>(result));
                            }
                        }
                    });
        } else {
            // No verification needed.
            getController().handleAuthResult(result);
        }
    }

    /**
     * Init quick login.
     *
     * @param callback The callback to listen the result of initialization.
     */
    private void initQuickLogin(final ResultCallback5<Void> callback) {
        // The outer callback only reports that attaching is done; the caller's callback runs
        // later, from the listener set inside it.
        SdkFacade.attach(new RequestOptions()
                        .setEnabled(false)
                        .setContext(AppContext.get()),
                new KeyValueBuilder().setKey(DeviceManager.getInstance()
                        .getInitState().config.thirdPartyKey), new LoginCallback() {
                    @Override
                    public void onComplete(long code, String msg) {
                        Logger.verbose("QuickLogin init: %s, %s", code, msg);
                        // Get the result of auth check.
                        SdkFacade.setListener(new LoginCallback() {
                            @Override
                            public void onComplete(long code, String msg) {
                                Logger.verboseObject("QuickLogin canSupport?:" + code);
                                // Code 0 means quick login is supported; any other code is passed
                                // on as a failure with its message.
                                callback.onResult(new Result<>((int) code, code == 0, msg));
                            }
                        });
                    }
                });
    }

    /**
     * Start quick-login.
     *
     * @param activity     activity context
     * @param leftLink     The listener of the left link
     * @param rightLink    The listener of the right link
     */
    void startQuickLogin(final Activity activity, final View.OnClickListener leftLink,
                         final View.OnClickListener rightLink) {
        // Authorize with third platform.
        SdkFacade.openPage(activity, new EventCallback2() {
                    @Override
                    public void onEvent(long code, String msg, GameBoxInfoCopy boxInfo) {
                        if (code == 0) {
                            // The login type is saved before the token exchange so later oauth
                            // requests send "quick" as their source.
                            SharedPrefs.saveString("key_login_type", "quick");
                            loginByAccount(activity, boxInfo.getRefreshToken(), boxInfo.getUid());
                            return;
                        }

                        // Code 102 turns quick login off as well as failing this attempt.
                        if (code == 102) {
                            getController().disableQuickLogin();
                        }
                        // Code 80200 becomes result code 1; every other failure code becomes 22.
                        int ret = code == 80200 ? 1 : 22;
                        getController().handleAuthResult(new Result<OauthModel>(ret, false, msg));
                    }
                },
                new ItemsCallback() {
                    @Override
                    public void onItemsLoaded(String title, List<AccountItem> items) {
                        Dialog dialog = new QuickLoginDialog(activity, title, items);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Closing the account chooser without picking an account ends the
                                // login with code 18, user cancelled.
                                getController().handleAuthResult(new Result<OauthModel>(18, false,
                                        ResUtils.string("m4399_ope_account_login_user_cancelled")));
                            }
                        });
                        dialog.show();
                    }
                }, buildPrivacyInfo(leftLink, rightLink));
    }

    /**
     * 获取快速登录开关状态，如果开启则初始化
     *
     * @param callback The callback to listen this process.
     */
    void checkQuickLoginSwitch(final ResultCallback5<Void> callback) {
        // Access server to get the key value, 1 means true, otherwise false.
        final HashMap<String, String> params = DeviceManager.getInstance().getDeviceParams();
        // Reads the current user's state; getUser() must return a user here.
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");

        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // Parse
                        boolean enabled = result.isSuccess() && 1 == result.data().getData().optInt("func_switch");

                        // Quick login is set up only when the request succeeded and func_switch is
                        // exactly 1; a missing field reads as 0.
                        if (enabled) {
                            initQuickLogin(callback);
                        } else if (result.code() == 200) {
                            callback.onResult(new Result<Void>(188, false, result.message()));
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }

    /**
     * Load auth info of your account.
     *
     * @param callback The callback to listen the result of loading auth info.
     * @param controlTime Passed on to the loading of the auth info.
     */
    void loadAuthInfo(final ResultCallback5<SessionState.Info> callback, int controlTime) {
        login.LoginManager.getInstance().getSessionState().load(
                new ResultCallback5<SessionState.Info>() {
                    @Override
                    public void onResult(Result<SessionState.Info> result) {
                        if (result.isSuccess()) {
                            // Quick login is set up only after the auth info loads; the final
                            // result carries the setup outcome together with the loaded data.
                            initQuickLogin(new ResultCallback5<Void>() {
                                @Override
                                public void onResult(Result<Void> res) {
                                    callback.onResult(new Result<>(res,
                                            result.data()));
                                }
                            });
                        } else {
                            callback.onResult(result);
                        }
                    }
                }, controlTime);
    }
}
