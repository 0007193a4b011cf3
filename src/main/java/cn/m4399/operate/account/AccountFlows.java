/*
 * Runs the login, account switch and agreement-notice flows, with the user agreement fetched and
 * confirmed before any login step. Each entry point passes a handler to LoginManager.fetchLabels.
 * If the fetch returns agreement data, the handler shows an AgreementDialog, and the dialog's
 * result callback resumes the same login action. If it returns code 200 with no data, the handler
 * goes straight to that action. The login action is login, switchUser or switchAccount, depending
 * on the handler. Failures reach the caller's callback as code 24, and a code 5 dialog result
 * exits the app.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import app.ui.BaseDialog;
import ui.MessageDialog;
import result.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONArray;

/**
 * The utility helps to control login and logout.
 */
public class AccountFlows {
    /**
     * 登录第一步，获取协议配置，如果需要则先弹出协议对话框。
     *
     * @param activity the current activity to host dialogs.
     * @param callback the callback to receive login result and user info.
     */
    public static void login(Activity activity, int orientation, ResultCallback5<UserModel> callback) {
        // Uses the plain-login handler, so both the direct path and the confirmed-dialog path end
        // in LoginManager.login with the same activity, orientation and callback.
        LoginManager.getInstance().fetchLabels(new LoginAgreementHandler(activity, orientation, callback));
    }

    /**
     * Same flow as login, but both paths end in LoginManager.switchAccount. switchCallback is only
     * forwarded to that call. Fetch and dialog failures still go to callback as code 24.
     */
    public static void loginWithCallbacks(Activity activity, int orientation, ResultCallback5<UserModel> callback, ResultCallback5<Void> switchCallback) {
        LoginManager.getInstance().fetchLabels(new AgreementHandlerWithCallback(activity, orientation, callback, switchCallback));
    }

    /**
     * 登出时断开登录会话。
     */
    public static void logout() {
        // Delegates entirely to DeviceManager.clearUser; nothing else in this class runs on
        // logout.
        DeviceManager.getInstance().clearUser();
    }

    /**
     * Shows no dialog itself. For error 606, 607, 608 or 609 it posts a close signal, a reset of
     * the agreed flag and a toast of msg to the UI thread. Any other code returns at once, so
     * error 500, for example, does nothing.
     */
    public static void showErrorDialog(final Activity activity, int error, final String msg) {
        boolean needShowMessage = error == 606 || error == 607 || error == 608 || error == 609;
        if (!needShowMessage) {
            return;
        }
        // The close signal and the toast are UI work, so they are queued on the activity's UI
        // thread and the method can be called from any thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UserCenterHelper.sendClose(activity);
                        setAgreed(false);
                        UiHelper.showToastText(msg);
                    }
                }
        );
    }

    /**
     * Acts only while DeviceManager reports a logged-in user; otherwise every error code is
     * ignored. Code 104 gets a blocking notice that ends the app. Any other code goes to
     * showErrorDialog, which reacts only to 606 to 609.
     */
    public static void showAgreementNotice(final Activity activity, int error, String msg, JSONArray array) {
        if (!DeviceManager.getInstance().isLoggedIn()) {
            return;
        }
        // For 104 it first runs the 606 branch of showErrorDialog (close, reset agreed, toast of
        // an empty string), then shows msg with one button. The button's label is the "name" of
        // array's first object, so array must hold an object at index 0 here.
        if (error == 104) {
            showErrorDialog(activity, 606, "");
            MessageDialog protocolNotice = new MessageDialog(activity,
                    new BaseDialog.DialogBuilder()
                            .setMessage(msg)
                            .setPositiveButton(array.optJSONObject(0).optString("name"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The notice's only button dismisses it and exits the app, so
                                    // no path here returns to the game.
                                    AppUtils.exitApp(activity);
                                }
                            }));
            protocolNotice.show();
            return;
        }

        showErrorDialog(activity, error, msg);
    }

    public static void loginWithModel(Activity activity, UserModel userModel, int orientation, ResultCallback5<UserModel> resultCallback) {
        LoginManager.getInstance().loginWithSavedUser(activity, userModel, orientation, resultCallback);
    }

    /**
     * Forwards the flag to LoginSession.logoutAccount. showErrorDialog passes false here.
     */
    public static void setAgreed(boolean isAgree) {
        LoginSession.logoutAccount(isAgree);
    }

    /**
     * Same flow as login, but both the direct path and the confirmed-dialog path call
     * LoginManager.switchUser instead of login.
     */
    public static void loginWithAgreement(Activity activity, int orientation, ResultCallback5<UserModel> resultCallback) {
        LoginManager.getInstance().fetchLabels(new AccountAgreementHandler(activity, orientation, resultCallback));
    }

    public static void resetAgreement() {
        LoginSession.logout();
    }

    /**
     * Keeps the original call arguments so the dialog callback created below can resume exactly
     * the login that was requested.
     */
    static class LoginAgreementHandler implements ResultCallback5<AgreementInfo> {
        final Activity activity;
        final int orientation;
        final ResultCallback5<UserModel> callback;

        LoginAgreementHandler(Activity activity, int orientation, ResultCallback5<UserModel> callback) {
            this.activity = activity;
            this.orientation = orientation;
            this.callback = callback;
        }

        @Override
        public void onResult(Result<AgreementInfo> result) {
            // There are three outcomes. Agreement data shows the dialog. Code 200 without data
            // logs in directly. Any other result is reported as a code 24 failure carrying the
            // server message.
            if (result.hasData()) {
                // 弹出协议对话框
                AgreementDialog dialog =
                        new AgreementDialog(this.activity, result.data(),
                                new LoginAgreementDialogResult(LoginAgreementHandler.this));
                dialog.show();
            } else if (result.code() == 200) {
                // 直接登录
                LoginManager.getInstance().login(this.activity, this.orientation, this.callback);
            } else {
                this.callback.onResult(
                        new Result<UserModel>(24,
                                false, result.message()));
            }
        }

        /**
         * Maps the dialog outcome. Success means the user pressed a button with func "ok", and the
         * login runs. Code 5 comes from "kill_process" and exits the app. Any other failure, such
         * as cancel's code 1, reaches the caller as code 24.
         */
        static class LoginAgreementDialogResult implements ResultCallback5<Void> {
            final LoginAgreementHandler handler;

            LoginAgreementDialogResult(LoginAgreementHandler handler) {
                this.handler = handler;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) { // 授权同意
                    LoginManager.getInstance().login(this.handler.activity,
                            this.handler.orientation, this.handler.callback);
                } else if (result.code() == 5) {
                    // Exits through DeviceManager's current activity, not the activity stored in
                    // the handler.
                    AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                } else {
                    this.handler.callback.onResult(new Result<UserModel>(
                            24, false, result.message()));
                }
            }
        }
    }

    /**
     * Mirrors LoginAgreementHandler, except that both the direct path and the confirmed-dialog
     * path call LoginManager.switchUser.
     */
    static class AccountAgreementHandler implements ResultCallback5<AgreementInfo> {
        final Activity activity;
        final int orientation;
        final ResultCallback5<UserModel> callback;

        AccountAgreementHandler(Activity activity, int orientation, ResultCallback5<UserModel> callback) {
            this.activity = activity;
            this.orientation = orientation;
            this.callback = callback;
        }

        @Override
        public void onResult(Result<AgreementInfo> result) {
            if (result.hasData()) {
                // 弹出协议对话框
                AgreementDialog dialog =
                        new AgreementDialog(this.activity, result.data(),
                                new AccountAgreementDialogResult(AccountAgreementHandler.this));
                dialog.show();
            } else if (result.code() == 200) {
                // 直接登录
                LoginManager.getInstance().switchUser(this.activity, this.orientation, this.callback);
            } else {
                this.callback.onResult(
                        new Result<UserModel>(24,
                                false, result.message()));
            }
        }

        /**
         * Same outcome mapping as LoginAgreementDialogResult, with switchUser in place of login.
         */
        static class AccountAgreementDialogResult implements ResultCallback5<Void> {
            final AccountAgreementHandler handler;

            AccountAgreementDialogResult(AccountAgreementHandler handler) {
                this.handler = handler;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) { // 授权同意
                    LoginManager.getInstance().switchUser(this.handler.activity,
                            this.handler.orientation, this.handler.callback);
                } else if (result.code() == 5) {
                    AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                } else {
                    this.handler.callback.onResult(new Result<UserModel>(
                            24, false, result.message()));
                }
            }
        }
    }

    /**
     * Mirrors the other handlers but ends in switchAccount. It also carries switchCallback, which
     * this class only passes through to LoginManager.
     */
    static class AgreementHandlerWithCallback implements ResultCallback5<AgreementInfo> {
        final Activity activity;
        final int orientation;
        final ResultCallback5<UserModel> callback;
        private ResultCallback5<Void> switchCallback;

        AgreementHandlerWithCallback(Activity activity, int orientation,
                                     final ResultCallback5<UserModel> callback,
                                     final ResultCallback5<Void> switchCallback) {
            this.activity = activity;
            this.orientation = orientation;
            this.callback = callback;
            this.switchCallback = switchCallback;
        }

        @Override
        public void onResult(Result<AgreementInfo> result) {
            if (result.hasData()) {
                // 弹出协议对话框
                AgreementDialog dialog =
                        new AgreementDialog(this.activity, result.data(),
                                new AgreementHandlerWithCallbackResult(AgreementHandlerWithCallback.this));
                dialog.show();
            } else if (result.code() == 200) {
                // 直接登录
                LoginManager.getInstance().switchAccount(this.activity, this.orientation, this.callback, this.switchCallback);
            } else {
                this.callback.onResult(
                        new Result<UserModel>(24,
                                false, result.message()));
            }
        }

        /**
         * Same outcome mapping as the other dialog results. On success it calls switchAccount with
         * both stored callbacks.
         */
        static class AgreementHandlerWithCallbackResult implements ResultCallback5<Void> {
            final AgreementHandlerWithCallback handler;

            AgreementHandlerWithCallbackResult(AgreementHandlerWithCallback handler) {
                this.handler = handler;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) { // 授权同意
                    LoginManager.getInstance().switchAccount(this.handler.activity,
                            this.handler.orientation, this.handler.callback, this.handler.switchCallback);
                } else if (result.code() == 5) {
                    AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                } else {
                    this.handler.callback.onResult(new Result<UserModel>(
                            24, false, result.message()));
                }
            }
        }
    }
}
