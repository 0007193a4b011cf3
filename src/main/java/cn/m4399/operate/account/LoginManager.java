/*
 * Runs login, account switching and saved-user login as one shared singleton. It chooses between
 * the GameBox app, a quick-login screen and a web credential page, then delivers one result to the
 * game. Each entry method resets the shared fields (activity, mode, callbacks, title, loginFailed)
 * before it starts, so only one attempt is tracked at a time. Valid authentications go through
 * handleAuthResult and finishAuthLogin, which save the user and run the adult and anti-addiction
 * checks. They then reach bindPhoneThenFinish, which runs phone binding and the agreement guard
 * before notifyResult maps the code and informs the game and any observers.
 */
package cn.m4399.operate.account;

import result.Result;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.ui.FragmentLauncher;
import app.ui.HtmlFragment;
import app.ui.ProgressDialog;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.AgreementGuard;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FloatingPopup;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.GameProtocolAgreement;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.PrivacyDialogManager;
import cn.m4399.operate.SessionState;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHandler2;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import floatball.AssistController.Trigger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

/**
 * Handles login, account switching and the delivery of the login result.
 */
class LoginManager extends Observable {

    /**
     * Single shared instance; GameBoxOauth and every callback below reach it through getInstance,
     * so all flows read and write the same fields.
     */
    private static final LoginManager INSTANCE = new LoginManager();

    int titleId; // title of the login page: login || switch
    /**
     * Cleared by each entry method and by showAgreement, and set by notifyResult on every
     * delivery; while it is set, bindPhoneThenFinish skips binding and only dismisses the
     * account-switch trigger.
     */
    private boolean loginFailed;
    /**
     * Held weakly so the singleton does not keep the Activity alive; checkSecurity and
     * bindPhoneThenFinish read it later, after async steps, and may find it cleared.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Game callback for the current attempt; notifyResult hands it one result and then sets it to
     * null.
     */
    private ResultCallback5<UserModel> userCallback;

    // Login mode passed by the caller
    private int mode;
    // Save login result before security checks like bind phone
    private Result<UserModel> lastResult;

    /**
     * Receives the quick-login switch check started by showAgreement and carries the activity,
     * progress dialog, OAuth URLs and request helper through the later quick-login steps. When the
     * check fails, it falls back to the web credential page with the model's main and backup URLs,
     * so quick login gives way to web login instead of ending the attempt.
     */
    class AuthCallback implements ResultCallback5<Void> {
        final LoginManager loginManager;
        final QuickLoginController controller;
        final Activity activity;
        final Dialog dialog;
        final OauthModel oauthModel;
        final AccountRequests requests;

        AuthCallback(
                LoginManager loginManager, QuickLoginController controller, Activity activity,
                Dialog dialog, OauthModel oauthModel, AccountRequests requests) {
            this.loginManager = loginManager;
            this.controller = controller;
            this.activity = activity;
            this.dialog = dialog;
            this.oauthModel = oauthModel;
            this.requests = requests;
        }

        /**
         * Each listener opens its URL in the login web page and then closes the quick-login screen
         * it was clicked on.
         */
        final View.OnClickListener makeClickListener(String url) {
            return new WebLoginClickListener(this, url);
        }

        @Override
        public void onResult(Result<Void> result) {
            if (result.isSuccess()) {
                // start authing via sdk services
                controller.loadAuthInfo(
                        new ResultCallback(this),
                        loginManager.titleId);
            } else {
                loginManager.loginByCredentials(activity, dialog,
                        oauthModel.webMainUrl, oauthModel.webBackupUrl, requests);
            }
        }

        /**
         * Gets the quick-login auth info. On success it opens the quick-login screen with the
         * privacy and agreement links; on failure it ends the attempt with code 26, which
         * notifyResult passes through unchanged with success false. The progress dialog is
         * dismissed in both cases, after the screen has been started.
         */
        class ResultCallback implements ResultCallback5<SessionState.Info> {
            final AuthCallback authCallback;

            ResultCallback(AuthCallback authCallback) {
                this.authCallback = authCallback;
            }

            @Override
            public void onResult(Result<SessionState.Info> loginInfo) {
                if (loginInfo.isSuccess()) {
                    SessionState.Info info = loginInfo.data();
                    authCallback.controller.startQuickLogin(
                            authCallback.activity,
                            authCallback.makeClickListener(info.privacyUrl),
                            authCallback.makeClickListener(info.agreementUrl));
                } else {
                    authCallback.loginManager.handleAuthResult(new Result<>(
                            26, false, loginInfo.message()));
                }
                authCallback.loginManager.dismissDialog(authCallback.activity, authCallback.dialog);
            }
        }

        class WebLoginClickListener implements View.OnClickListener {
            final AuthCallback authCallback;
            final String url;

            WebLoginClickListener(AuthCallback authCallback, String url) {
                this.authCallback = authCallback;
                this.url = url;
            }

            @Override
            public void onClick(View v) {
                authCallback.loginManager.openLoginWeb(authCallback.activity, url);

                // The web page is opened first; the finish only happens when the clicked view's
                // context is an Activity.
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).finish();
                }
            }
        }
    }

    /**
     * Shows the user's greeting in a popup anchored to the banner greeting view. An empty greeting
     * shows nothing, and any throwable from the lookup or the popup is swallowed, so the banner
     * can never break login.
     */
    private void showGreetingBanner(UserModel user) {
        try {
            final TextView greetingView = (TextView)AppContext.findView(
                    ResUtils.viewId("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }

            greetingView.setText(user.greeting);
            greetingView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself first, so the alignment check runs for
                            // one draw only. Returning false cancels that draw pass, so the new
                            // gravity is in place before the text is first shown.
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Text that wraps to two or more lines is left-aligned; a single line
                            // keeps the view's own gravity.
                            if (greetingView.getLineCount() > 1) {
                                greetingView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final FloatingPopup popup = FloatingPopup.create()
                    .setAnchor(greetingView)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setAnimation(android.R.style.Animation_Toast)
                    .setWidth(ResUtils.dimenPixels(ResUtils.dimenId("m4399_ope_login_banner_width")))
                    .setDuration(1000L);
            // The popup appears 1s after login and is shown for 3s. The view is not attached yet, so
            // the delay runs on the main looper rather than in the view's own queue.
            UiHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.show(3000L);
                }
            }, 1000L);
        } catch (Throwable ignore) {
            // This is non key logic, ignore it.
        }
    }

    /**
     * Runs the agreement guard against the remembered activity. If SystemChecks finds that
     * activity not alive, the callback is never called, so the flow waiting on it stops without
     * delivering a result.
     */
    private void checkSecurity(ResultCallback5<Void> callback) {
        Activity activity = activityRef.get();
        if (SystemChecks.isAlive(activity)) {
            AgreementGuard.getInstance().checkAgreement(activity, callback);
        }
    }

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Dismisses only when the activity is still alive and the dialog is showing; any exception
     * from dismiss is printed and swallowed, so closing the progress dialog never interrupts the
     * login flow.
     */
    final void dismissDialog(Activity activity, Dialog dialog) {
        if (SystemChecks.isAlive(activity) && dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the quick-login path by checking whether quick login is switched on. The progress
     * dialog stays up and is dismissed later by AuthCallback's steps or by loginByCredentials.
     */
    private void showAgreement(
            Activity activity, Dialog dialog, AccountRequests requests, OauthModel oauthModel) {
        loginFailed = false;

        QuickLoginController controller = new QuickLoginController();
        controller.checkQuickLoginSwitch(new AuthCallback(
                this, controller, activity, dialog, oauthModel, requests));
    }

    /**
     * Lets AccountRequests validate the main and backup web login URLs. It opens the web login
     * page on the URL it returns, or delivers the failure to the game. The progress dialog is
     * dismissed after either outcome.
     */
    final void loginByCredentials(
            final Activity activity, final Dialog dialog, String url, String backupUrl,
            AccountRequests fetcher) {
        fetcher.validateUrls(url, backupUrl, new ResultCallback5<String>() {
            @Override
            public void onResult(Result<String> mainUrl) {
                if (mainUrl.isSuccess()) {
                    openLoginWeb(activity, mainUrl.data());
                } else {
                    notifyResult(new Result<>(mainUrl));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Starts a translucent OperateActivity hosting GameBoxFragment and passes the GameBox action
     * as an extra; login uses the OAUTH action and both switch methods use SWITCH_USER.
     */
    private void openGameBoxAuth(Activity activity, String action) {
        FragmentLauncher.create(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .extra("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .theme(ResUtils.themeId("m4399.Operate.Theme.Activity.Translucent"))
                .launch();
    }

    /**
     * Completes a valid authentication: keeps a success result, saves the user and records its
     * name in the account history. Nothing is delivered to the game here; delivery waits for
     * bindPhoneThenFinish, which is reached only through the anti-addiction check below.
     */
    private void finishAuthLogin(final OauthModel auth) {
        final UserModel user = auth.user;

        // Stored before the checks because bindPhoneThenFinish delivers it only after the phone
        // binding and agreement steps have finished.
        lastResult = new Result<>(Result.SUCCESS, auth.user);
        // Save user
        saveUser(user);

        // Nothing more to do while the provider is disabled
        if (SessionManager.getInstance().getProvider().isForCloud()) {
            // On this path the user is saved and lastResult stored, but neither the game callback
            // nor switchCallback is called from here.
            return;
        }

        // Try uploading agreement
        AgreementProtocol.retryUpload();
        GameProtocolAgreement.retryAgreeIfNeeded();

        // Begin with adult verifying
        AdultVerifier.checkAdult(new ResultCallback5<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                // Runs for any adult-check outcome, because the result is not inspected: the
                // anti-addiction tool's checking flag is cleared and the user is checked.
                DeviceManager.getInstance().getAntiTool().setChecking(false);
                DeviceManager.getInstance().getAntiTool().checkUser(
                        user, new ResultCallback5<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result) {
                                // A retry result only shows its message and stops. An accepted
                                // code without payload goes on to phone binding. An accepted code,
                                // with or without payload, or a locked code also reports success
                                // to switchCallback when switchAccount set one. Any other code
                                // stops here with nothing delivered.
                                if (LoginResults.needsRetry(result)) {
                                    UiHelper.showToastText(result.message());
                                    return;
                                } else if (LoginResults.isAcceptedCode(result)) {
                                    if (!LoginResults.hasPayload(result)) {
                                        bindPhoneThenFinish();
                                    }
                                    if (switchCallback == null) {
                                        return;
                                    }
                                } else if (switchCallback == null
                                        || !LoginResults.isLockedCode(result)) {
                                    return;
                                }
                                switchCallback.onResult(Result.SUCCESS);
                            }
                        });
            }
        });
    }

    /**
     * Persists the user through DeviceManager and moves its name to the front of the account
     * history.
     */
    private void saveUser(UserModel user) {
        // Save the user
        DeviceManager.getInstance().saveUser(user);
        // Add the name of saved user to history accounts
        AccountHistory.addAccount(user.name);
    }

    /**
     * Delivers one result to the game and then to observers. Codes 0, 100 and 200 become 16; 18,
     * 20, 22, 23, 26, 607 and 608 pass through; anything else becomes 25. Success is false for
     * 607, 608 or a failed result. For example, a successful 200 arrives as 16 with success true,
     * a successful 607 as 607 with success false, and a failed 500 as 25 with success false.
     */
    private void notifyResult(Result<UserModel> result) {
        if (userCallback != null) {
            // Set on every delivery, success included.
            loginFailed = true;
            UserModel user = result.data();
            // Map the internal code to the code delivered to the game
            boolean success = true;
            int realCode = -1;
            switch (result.code()) {
                case 0:
                case 200:
                case 100:
                    realCode = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    realCode = result.code();
                    break;
                default:
                    realCode = 25;
                    break;
            }
            if (realCode == 607
                    || realCode == 608 || !result.isSuccess()) {
                success = false;
            }
            // The field is cleared before the callback runs, so a second delivery in the same
            // attempt finds it null and only logs the warning.
            ResultCallback5<UserModel> callback = userCallback;
            userCallback = null;
            callback.onResult(new Result<>(realCode, success, result.message(), user));
            // Inform the data changes to notify the result
            setChanged();
            notifyObservers(user);
        } else {
            Logger.errorAlways("WARNING: Login callback is NULL!");
        }
    }

    /**
     * The page title comes from titleId, which login, switchAccount and switchUser set to their
     * own string before any path reaches this page.
     */
    final void openLoginWeb(Activity activity, String webUrl) {
        HtmlFragment.Builder.newBuilder()
                .fragment(LoginWebFragment.class)
                .setTitle(titleId)
                .setUrl(webUrl)
                .start(activity, OperateActivity.class);
    }

    /**
     * Single entry for OAuth outcomes from the login flows and from GameBoxOauth. A valid user
     * goes on to finishAuthLogin and is delivered later. A missing model delivers the original
     * code and message with an empty user; an invalid user does the same after clearing the stored
     * user's login state without the logout flow.
     */
    void handleAuthResult(Result<OauthModel> result) {
        OauthModel auth = result.data();
        Result<UserModel> info;
        if (auth == null) {
            info = new Result<>(result, new UserModel());
        } else {
            if (auth.user.isValid()) {
                finishAuthLogin(auth);
                return;
            }
            // Auth fails means the user isn't logged
            LoginSession.clearLoginState(DeviceManager.getInstance().getUser(), false);
            info = new Result<>(result, new UserModel());
        }
        notifyResult(info);
    }

    /**
     * Posts the device params, the current user's state and the fixed login-window key to the
     * label endpoint, and passes the reply, parsed as AgreementInfo, to the caller's callback.
     */
    void fetchLabels(ResultCallback5<AgreementInfo> callback) {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(AgreementInfo.class, callback);
    }

    /**
     * Final stage after a successful authentication: phone binding, then the agreement guard, then
     * init completion and delivery of lastResult. A failed or non-zero binding result, a failed
     * agreement check or an activity that is not alive stops the flow without calling the game.
     */
    void bindPhoneThenFinish() {
        if (loginFailed) {
            DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(Trigger.ACCOUNT_SWITCH);
            return;
        }

        final Activity activity = activityRef.get();
        LoginBindPhone.launchBindPhone(activity, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess() || result.code() != 0) {
                    return;
                }
                checkSecurity(new ResultCallback5<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (!result.isSuccess()) {
                            return;
                        }
                        UserModel user = DeviceManager.getInstance().getUser();
                        // Init is completed with the user stored now, before the mode check below
                        // can clear that user's login state.
                        OperateSdk.finishInit(user.isValid(), user.toUser());

                        // For modes 21 to 25 the login is rolled back right after init: the state
                        // is cleared without the logout flow, and the listener gets onFailure,
                        // flagged true only for mode 22. The result below is still delivered.
                        if (mode == 24 || mode == 22 || mode == 21 || mode == 23 || mode == 25) {
                            LoginSession.clearLoginState(user, false);
                            SessionManager.LoginListener listener =
                                    SessionManager.getInstance().getListener();
                            if (listener != null) {
                                listener.onFailure(mode == 22, user.toUser());
                            }
                        }

                        // Inform the account state
                        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(Trigger.ACCOUNT_SWITCH);
                        // Delivered only now, after binding and the agreement guard; the greeting
                        // banner and the privacy dialog follow it.
                        notifyResult(lastResult);
                        // finally, show the greeting banner
                        showGreetingBanner(user);
                        PrivacyDialogManager.getInstance().showDialog();
                    }
                });
            }
        });
    }

    // ===========================
    // Login related
    // ===========================

    void login(final Activity activity, int mode, ResultCallback5<UserModel> callback) {
        // Full login: records the attempt, shows a progress dialog and asks the server for web
        // login info. An already logged-in user goes to handleAuthResult with code 20; otherwise
        // the init switches and whether the game center is installed choose GameBox, quick login
        // or the web credential page.
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleId = ResUtils.stringId("m4399_ope_account_login");
        userCallback = callback;
        // Plain login has no switch callback; clearing it keeps a callback left by an earlier
        // switchAccount from firing for this attempt.
        switchCallback = null;

        final Dialog dialog = ProgressDialog.show(activity, ResUtils.stringId("m4399_ope_loading"));
        final AccountRequests requests = new AccountRequests();

        requests.requestWebLogin(true, new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> mainUrl) {
                if (!mainUrl.isSuccess()) {
                    notifyResult(new Result<>(mainUrl));
                } else {
                    OauthModel auth = mainUrl.data();
                    if (!auth.isLoggedIn()) {
                        // With gameBoxFirst on, a missing game center gets a download offer and
                        // the attempt ends with no result delivered, while an installed one
                        // handles the login. With it off, GameBox is used only when installed and
                        // gameBoxOauth is on; otherwise quick login or the web page follows.
                        if (DeviceManager.getInstance().getInitState().switches.gameBoxFirst) {
                            if (!SystemChecks.isGameCenterInstalled()) {
                                new GameCenterUpdater().downloadWithTipRes(activity,
                                        GameCenterUpdater.getUpdateInfo().updateUrl, false,
                                        ResUtils.stringId("m4399_ope_game_box_from_login"));
                            } else {
                                openGameBoxAuth(activity, "com.m4399.gamecenter.action.OAUTH");
                            }
                        } else {
                            if (SystemChecks.isGameCenterInstalled()
                                    && DeviceManager.getInstance()
                                    .getInitState().switches.gameBoxOauth) {
                                openGameBoxAuth(activity, "com.m4399.gamecenter.action.OAUTH");
                            } else {
                                // These two paths return early because they dismiss the progress
                                // dialog themselves once their async step finishes.
                                if (shouldUseQuickLogin()) {
                                    showAgreement(activity, dialog, requests, auth);
                                    return;
                                }
                                loginByCredentials(activity, dialog,
                                        auth.webMainUrl, auth.webBackupUrl, requests);
                                return;
                            }
                        }
                        dismissDialog(activity, dialog);
                        return;
                    }

                    // Code 20 tags this path; if the returned user is invalid, handleAuthResult
                    // delivers code 20, which notifyResult passes through unchanged.
                    handleAuthResult(new Result<>(
                            20,
                            mainUrl.isSuccess(), mainUrl.message(), mainUrl.data()));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Set only by switchAccount; finishAuthLogin calls it with Result.SUCCESS when the
     * anti-addiction check returns an accepted or locked code.
     */
    private ResultCallback5<Void> switchCallback;

    /**
     * Account switch that can also report to switchCallback. Unlike login, it skips the
     * already-logged-in check. With gameBoxFirst on, it offers the game center download and stops,
     * or goes to GameBox; with it off, GameBox is used only when installed with gameBoxOauth on,
     * otherwise quick login or the credential page follows.
     */
    void switchAccount(final Activity activity, int mode,
                       ResultCallback5<UserModel> callback, ResultCallback5<Void> switchCallback) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleId = ResUtils.stringId("m4399_ope_account_switch");
        userCallback = callback;
        this.switchCallback = switchCallback;

        if (DeviceManager.getInstance().getInitState().switches.gameBoxFirst) {
            if (!SystemChecks.isGameCenterInstalled()) {
                new GameCenterUpdater()
                        .downloadWithTipRes(activity, GameCenterUpdater.getUpdateInfo().updateUrl,
                                false, ResUtils.stringId("m4399_ope_game_box_from_switch"));
                return;
            }
        } else if (!SystemChecks.isGameCenterInstalled()
                || !DeviceManager.getInstance().getInitState().switches.gameBoxOauth) {
            // Only this branch shows a progress dialog; the GameBox path launches without one.
            final Dialog dialog = ProgressDialog.show(activity,
                    ResUtils.stringId("m4399_ope_loading"));

            final AccountRequests requests = new AccountRequests();
            requests.requestWebLogin(false, new ResultCallback5<OauthModel>() {
                @Override
                public void onResult(Result<OauthModel> mainUrl) {
                    // On failure the dialog has to be dismissed here, since neither later step
                    // runs to do it.
                    if (!mainUrl.isSuccess()) {
                        notifyResult(new Result<>(mainUrl));
                        dismissDialog(activity, dialog);
                        return;
                    }

                    OauthModel auth = mainUrl.data();
                    if (shouldUseQuickLogin()) {
                        showAgreement(activity, dialog, requests, auth);
                        return;
                    }
                    loginByCredentials(activity, dialog,
                            auth.webMainUrl, auth.webBackupUrl, requests);
                }
            });
            return;
        }

        openGameBoxAuth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
    }

    /**
     * Logs in again with a stored user through the OAuth endpoint, with no choice of login page.
     * An invalid stored user is answered at once through the given callback with FAILURE; the
     * callback is not stored and notifyResult is not called, so mode, switchCallback and observers
     * stay as they were.
     */
    void loginWithSavedUser(final Activity activity, final UserModel user, int mode,
                            ResultCallback5<UserModel> callback) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        if (!user.isValid()) {
            callback.onResult(new Result<>(Result.FAILURE, user));
            return;
        }

        this.mode = mode;
        userCallback = callback;
        switchCallback = null;
        new AccountRequests().requestOauthLogin(user, new ResultCallback5<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                final OauthModel auth = result.data();
                // A missing model or an invalid returned user counts as expired: the stored login
                // is cleared with the logout flow, and the game gets the failure with an empty
                // user.
                if (auth == null || !auth.user.isValid()) {
                    LoginSession.clearLoginState(DeviceManager.getInstance().getUser(), true);
                    notifyResult(new Result<>(result, new UserModel()));
                    return;
                }

                // After a passed agreement check the normal post-login chain runs; any other
                // outcome never calls the game callback and instead exits the app or resets init
                // and shows the intercept dialog.
                AgreementProtocol.checkAgreement(activity, new ResultCallback5<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            finishAuthLogin(auth);
                            return;
                        }

                        // The app exits for result code 5
                        if (result.code() == 5) {
                            AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                        } else {
                            // Init error
                            OperateSdk.finishInit(false, new InitCallback());
                            // Logout
                            LoginSession.clearLoginState(auth.user, true);
                            LoginInterceptor.showInterceptDialog(
                                    DeviceManager.getInstance().getActivity());
                        }
                    }
                });
            }
        });
    }

    /**
     * Login types "phone" and "quick", written by GameBoxOauth from the GameBox account_type
     * extra, force quick login even after disableQuickLogin. Any other type, including the default
     * "4399" when nothing is saved, follows the stored flag, which defaults to true.
     */
    boolean shouldUseQuickLogin() {
        String mode = SharedPrefs.getString(
                "key_login_type", "4399");
        if ("phone".equals(mode)
                || "quick".equals(mode)) {
            return true;
        }
        return SharedPrefs.getBoolean("Login.KEY_USE_QUICK_LOGIN", true);
    }

    /**
     * Turns off the flag read above; it has no effect while the saved login type is phone or
     * quick.
     */
    void disableQuickLogin() {
        SharedPrefs.saveBoolean("Login.KEY_USE_QUICK_LOGIN", false);
    }

    /**
     * Switch account.
     */
    void switchUser(final Activity activity, int mode, ResultCallback5<UserModel> callback) {
        // Same choice of paths as switchAccount, but without a switch callback; setting it to null
        // keeps an earlier one from firing.
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleId = ResUtils.stringId("m4399_ope_account_switch");
        userCallback = callback;
        switchCallback = null;
        if (DeviceManager.getInstance().getInitState().switches.gameBoxFirst) {
            if (!SystemChecks.isGameCenterInstalled()) {
                new GameCenterUpdater().downloadWithTipRes(activity,
                        GameCenterUpdater.getUpdateInfo().updateUrl,
                        false,
                        ResUtils.stringId("m4399_ope_game_box_from_switch"));
                return;
            }
        } else if (!SystemChecks.isGameCenterInstalled()
                || !DeviceManager.getInstance().getInitState().switches.gameBoxOauth) {
            final Dialog dialog = ProgressDialog.show(activity,
                    ResUtils.stringId("m4399_ope_loading"));

            final AccountRequests requests = new AccountRequests();
            requests.requestWebLogin(false, new ResultCallback5<OauthModel>() {
                @Override
                public void onResult(Result<OauthModel> mainUrl) {
                    if (!mainUrl.isSuccess()) {
                        notifyResult(new Result<>(mainUrl));
                        dismissDialog(activity, dialog);
                        return;
                    }

                    OauthModel auth = mainUrl.data();
                    if (shouldUseQuickLogin()) {
                        showAgreement(activity, dialog, requests, auth);
                        return;
                    }
                    loginByCredentials(activity, dialog,
                            auth.webMainUrl, auth.webBackupUrl, requests);
                }
            });
            return;
        }

        openGameBoxAuth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
    }
}
