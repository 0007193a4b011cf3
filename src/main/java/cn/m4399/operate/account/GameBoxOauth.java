package cn.m4399.operate.account;

import cn.m4399.operate.ParamMap;
import result.Result;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * Login with GameBox
 */
class GameBoxOauth {

    /**
     * The GameBox may send "uid" as a String or as a long; when it is not a String, it is read
     * again as a long, and 0 is used when no long is present either.
     */
    private void parseResultIntent(final Activity activity, Intent data) {
        String uid = "";
        if (data.hasExtra("uid")) {
            try {
                uid = data.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(data.getLongExtra("uid", 0));
                }
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }

        // Returns cloud extra if present
        String cloudExt = "";
        // A missing "cloud_ext" leaves an empty string. That empty value is still saved and passed
        // on below, which replaces any earlier cloud extra.
        if (data.hasExtra("cloud_ext")) {
            cloudExt = data.getStringExtra("cloud_ext");
        }

        // The account type is stored under "key_login_type". shouldUseQuickLogin in LoginManager
        // reads this key, so a "phone" or "quick" type here turns on quick login for later logins.
        SharedPrefs.saveString("key_login_type",
                data.getStringExtra("account_type"));
        SharedPrefs.saveString("key_cloud_ext", cloudExt);

        // The GameBox returns a refresh_token rather than a session, so the OAuth info must be
        // fetched again before the login can finish.
        refreshLogin(activity, data.getStringExtra("refresh_token"), uid, cloudExt);
    }

    /**
     * This is the second attempt after the user passes the verify dialog. It sends the same
     * refresh token together with the captcha taken from the verification result.
     */
    private void fetchInfoByRefresh(
            final Activity activity, final String refreshToken, final String uid,
            VerifyResult verification) {
        ParamMap<String, String> params = DeviceManager.getInstance().buildRequestParams(uid)
                .add("captcha", verification.getCaptcha())
                .add("refresh_token", refreshToken);
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        // A success result goes back through verifyBeforeLogin, so the server can
                        // ask for verification again. Each round shows a new dialog.
                        if (result.isSuccess()) {
                            verifyBeforeLogin(activity, result, refreshToken, uid);
                        } else {
                            refreshTokenAndFinish(activity, result);
                        }
                    }
                });
    }

    /**
     * This is the first fetch of OAuth info after the GameBox returns. It has no captcha yet, and
     * any verification the server asks for is handled in verifyBeforeLogin.
     */
    private void refreshLogin(final Activity activity, final String refreshToken,
                              final String uid, String cloudExt) {
        DeviceManager.getInstance().refreshUserInfo(refreshToken, uid, cloudExt,
                new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (result.isSuccess()) {
                            verifyBeforeLogin(activity, result, refreshToken, uid);
                        } else {
                            refreshTokenAndFinish(activity, result);
                        }
                    }
                });
    }

    /**
     * This hands the result to LoginManager and then closes the relay activity. Every branch of
     * this flow ends here or in refreshTokenAndFinish.
     */
    private void finishWithResult(Activity activity, Result<OauthModel> result) {
        LoginManager.getInstance().handleAuthResult(result);
        activity.finish();
    }

    /**
     * When the server asks for verification, a dialog is shown and the login is paused until it
     * answers. A failed or cancelled verification ends the login with that verification's result.
     */
    private void verifyBeforeLogin(final Activity activity, Result<OauthModel> result,
                                   final String refreshToken, final String uid) {
        OauthModel oauth = result.data();
        if (oauth.needsVerify()) {
            new VerifyDialogFactory().show(
                    activity, oauth.verifyModel, uid, new ResultCallback5<VerifyResult>() {
                        @Override
                        public void onResult(Result<VerifyResult> verification) {
                            if (verification.isSuccess()) {
                                fetchInfoByRefresh(
                                        activity, refreshToken, uid, verification.data());
                            } else {
                                finishWithResult(activity, new Result<>(verification));
                            }
                        }
                    });
        } else {
            finishWithResult(activity, result);
        }
    }

    /**
     * A failed refresh is reported with stage "refresh" so it can be told apart from a bad result
     * intent, which is reported with stage "parse". After reporting, the result is still delivered
     * and the activity is closed.
     */
    private void refreshTokenAndFinish(Activity activity, Result<OauthModel> result) {
        new ErrorReport()
                .setAction("login.auth.refresh_token")
                .setActivity(activity)
                .setStatusCode(result.code())
                .setErrorResponse(result.message())
                .putField("game_box_version", AppUtils.loadGameBoxVersionName())
                .putField("stage", "refresh")
                .send();

        LoginManager.getInstance().handleAuthResult(result);
        activity.finish();
    }

    /**
     * Deal with the GameBox oauth result. GameBox would provide refresh_token instead of session.
     *
     * @param activity     the activity that received the result
     * @param requestCode  which requestCode does the caller sends to GameBox
     * @param resultCode   the resultCode when returned
     * @param data         the Intent object returned
     */
    void onGameBoxResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.verbose("After GameBox Oauth: "
                        + "requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode,
                (data == null) ? "empty intent" : String.valueOf(data.getExtras()));
        // 520 is the request code that startGameBoxOauth uses, so any other result does not belong
        // to this flow.
        if (requestCode != 520) {
            return;
        }

        // The udid is saved before parsing, so the refresh requests made next use the device id
        // that the GameBox returned.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Save the udid fetched from Game Box
            DeviceManager.getInstance().setUdid(data.getStringExtra("udid"));

            parseResultIntent(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Code 18 means the user cancelled. notifyResult passes 18 to the game unchanged.
            finishWithResult(activity, new Result<>(18,
                    false, ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
        } else {
            // For any other result code, or for RESULT_OK with a null intent, the error is
            // reported and the login then ends as cancelled.
            new ErrorReport()
                    .setAction("login.auth.refresh_token")
                    .setIntent(data)
                    .setStatusCode(resultCode)
                    .putField("game_box_version", AppUtils.loadGameBoxVersionName())
                    .putField("stage", "parse")
                    .send();
            finishWithResult(activity, new Result<>(18,
                    false, ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
        }
    }

    /**
     * Login account with Game Center, the refresh_token will be informed by {@link
     * #onGameBoxResult(Activity, int, int, Intent)}
     *
     * @param fragment the calling fragment
     * @param action   which oauth action will be used
     */
    void startGameBoxOauth(Fragment fragment, String action) {
        // The intent is tied to the GameBox package, so no other app can answer the OAuth action.
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        // Add base params
        DeviceManager config = DeviceManager.getInstance();
        intent.putExtra("client_id", config.getInitState().appInfo.clientId);
        intent.putExtra("game_id", config.getInitState().gameInfo.gameId);
        intent.putExtra("device_id", config.getUdid());
        intent.putExtra("game_key", SessionManager.getInstance().getProvider().getGameKey());
        intent.putExtra("channel", config.getCanal());

        // Add an extra representing the `logined uid` to inform GameBox
        intent.putExtra("uid", config.getUser().uid);

        // Add an external trace extra
        intent.putExtra("intent_external_trace", new ReportParams()
                .from(ResUtils.resString(ResUtils.stringId("m4399_ope_game_box_from_login")))
                .build());

        // The fragment may already be detached, in which case getActivity returns null. isAlive
        // guards against that before starting the activity.
        Activity activity = fragment.getActivity();
        Logger.verbose("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        if (SystemChecks.isAlive(activity)) {
            try {
                // This request code must stay 520 to match the check in onGameBoxResult.
                fragment.startActivityForResult(intent, 520);

                // Animations
                AppContext.AnimState anim = AppContext.animState();
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
            } catch (Exception e) {
                UiHelper.showToast(ResUtils.stringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();

                // Report the start error of game box
                new ErrorReport()
                        .setAction("operate.gamebox.launch_app")
                        .setIntent(intent)
                        .setError(e)
                        .setEntry(activity.getClass().getSimpleName())
                        .send();

                // The relay shows nothing else, so the login ends there as a failure; the login
                // page stays open for another way in.
                if (fragment instanceof GameBoxFragment) {
                    finishWithResult(activity, new Result<OauthModel>(1, false,
                            ResUtils.stringId("m4399_ope_game_box_start_error")));
                }
            }
        } else {
            Logger.verboseObject("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }
}
