package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ParamMap;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Storage;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.Observable;

/**
 * The store of the logged-in user behind DeviceManager. It keeps the user, saves it through
 * Storage so a restart can log in again, tells its observers of every change of user, and hands
 * the login itself on to the account flows.
 */
class UserProvider extends Observable {
    /**
     * The login mode of the start-up login, the same one the intercept dialog logs in again with.
     */
    private static final int LOGIN_MODE = 10;

    /**
     * This is null until a user is set or showAccount finds a saved one.
     */
    UserModel user;

    /**
     * Sets the user, saves it and tells the observers.
     */
    void updateUser(UserModel user) {
        this.user = user;
        // A null user throws here.
        user.persist();
        notifyChanged(user);
    }

    /**
     * Puts fresh data of the current user in place and saves it, without telling the observers:
     * the user has not changed.
     */
    void cacheUser(UserModel user) {
        this.user = user;
        user.persist();
    }

    /**
     * Empties the current user (and its saved copy) in place, then tells the observers.
     */
    void clearUser() {
        if (user != null) {
            // The observers get what clear() returns. With no current user, nothing happens and
            // nobody is told.
            notifyChanged(user.clear());
        }
    }

    /**
     * Logs in with the user saved by an earlier run when there is one, or shows the login
     * otherwise. The saved user becomes the current one until the server has checked it.
     */
    void showAccount(Activity activity, ResultCallback5<UserModel> callback) {
        UserModel saved = Storage.loadUser();
        if (saved.isValid()) {
            // The observers are not told here; they hear of the user only through later updates.
            user = saved;
            AccountFlows.loginWithModel(activity, saved, LOGIN_MODE, callback);
        } else {
            AccountFlows.login(activity, LOGIN_MODE, callback);
        }
    }

    /**
     * Asks the server again for the current user's info. A valid answer replaces the user's data.
     */
    void fetchUserInfo(final ResultCallback5<UserModel> callback) {
        DeviceManager dm = DeviceManager.getInstance();
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth.html")
                .addBodyParams(dm.getDeviceParams()
                        .with("state", dm.getUser().state)
                        .with("source", SharedPrefs.getString(UserModel.KEY_LOGIN_TYPE, "4399")))
                .executeAsyncTyped(UserModel.class, new ResultCallback5<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        // A failed reply, or one without a valid user, keeps the current user. The
                        // callback is called in both cases.
                        if (result.isSuccess() && result.data().isValid()) {
                            // cacheUser rather than updateUser, so the observers are not told: it
                            // is still the same user.
                            cacheUser(result.data());
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Exchanges the refresh token that the game box or a quick login handed over for the login
     * info of the account openid. A cloud game's extra (the third argument) goes along when set.
     */
    void refreshUserInfo(String accessToken, String openid, String thirdAuthType,
                         ResultCallback5<OauthModel> callback) {
        ParamMap<String, String> params = DeviceManager.getInstance().buildRequestParams(openid)
                .with("refresh_token", accessToken);
        // A null or empty extra leaves cloud_ext out of the request.
        if (!TextUtils.isEmpty(thirdAuthType)) {
            params.put("cloud_ext", thirdAuthType);
        }
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, callback);
    }

    private void notifyChanged(UserModel user) {
        // Observable ignores notifyObservers unless the changed flag is set first.
        setChanged();
        notifyObservers(user);
    }
}
