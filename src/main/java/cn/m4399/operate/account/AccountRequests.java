package cn.m4399.operate.account;

import result.Result;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

/**
 * Network requests of the account module.
 */
class AccountRequests {
    /**
     * Verify authentication info, and fetch oauth token. Network call.
     *
     * @param oauthInfo original oauth info
     * @param callback  The callback to listen the result
     */
    void requestOauthLogin(UserModel oauthInfo, final ResultCallback5<OauthModel> callback) {
        // The device params map is filled in here and posted as the request body, so every key put
        // below travels with the device fields.
        final Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", oauthInfo.state);
        // Falls back to "4399" when no login type was saved; quick login saves "quick" before it
        // calls the server.
        params.put("source", SharedPrefs.getString("key_login_type", "4399"));
        // Cloud extra params
        String cloudExt = SharedPrefs.getString("key_cloud_ext", "");
        // The cloud_ext key is sent only when a non-empty value was saved, so an empty preference
        // leaves the field out entirely.
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }
        // Post
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, callback);
    }

    /**
     * Check if URL available. Network call.
     *
     * @param callback The callback to listen the result
     */
    void checkUrlAvailable(final String action, final String url,
                                  final ResultCallback5<Void> callback) {
        // On API level 19 and below the HEAD probe is skipped and the URL counts as available, so
        // the main URL always wins there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            callback.onResult(Result.SUCCESS);
        } else {
            HttpRequestBuilder.head()
                    .setUrl(url)
                    .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                        @Override
                        public void onResult(Result<HttpResponse2> result) {
                            if (result.isSuccess()) {
                                callback.onResult(Result.SUCCESS);
                            } else {
                                // Each failed probe is reported with its action name, URL, status
                                // code and message before the caller hears of the failure.
                                new ErrorReport()
                                        .setAction(action)
                                        .setUrl(url)
                                        .setStatusCode(result.code())
                                        .setErrorResponse(result.message())
                                        .send();
                                callback.onResult(Result.FAILURE);
                            }
                        }
                    });
        }
    }

    /**
     * Fetch auth uri of 4399 oauth. Network call.
     *
     * @param withState true to send the state of the current user along with the request.
     * @param callback  The callback with the result to listen.
     */
    void requestWebLogin(boolean withState, final ResultCallback5<OauthModel> callback) {

        // Build post parameters.
        final DeviceManager deviceManager = DeviceManager.getInstance();
        // The same map is captured by the callback below and attached to the error report, so it
        // holds these request fields when a failure is reported.
        final Map<String, String> params = deviceManager.getDeviceParams();
        params.put("usernames", AccountHistory.getAccounts());
        // Without a state the server gets no link to the current user, only the device params and
        // the saved account names.
        if (withState) {
            params.put("state", deviceManager.getUser().state);
        }
        params.put("top_bar", "1");

        // Call callback if the callback is not the submitter
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, new ResultCallback5<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        // A cancelled request is not reported as a failure; the caller still gets
                        // the result in every case.
                        if (!result.isSuccess() && !result.isCancelled()) {
                            // Report the failure of getting the auth url.
                            new ErrorReport()
                                    .setAction("login.web.request_url")
                                    .setStatusCode(result.code())
                                    .setErrorResponse(result.message())
                                    .setParams(params)
                                    .send();
                        }
                        // An exception thrown by the caller's callback is swallowed here so it
                        // cannot escape into the network callback thread.
                        try {
                            callback.onResult(result);
                        } catch (Throwable e) {
                            // user callback error
                        }
                    }
                });
    }

    /**
     * Validate the main url, and fall back to the backup url if the main one is not available.
     *
     * @param callback The callback to listen this process.
     */
    void validateUrls(final String mainUrl, final String backupUrl,
                             final ResultCallback5<String> callback) {

        // Access main url.
        checkUrlAvailable("login.web.validate_main", mainUrl, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // The backup URL is probed only after the main one fails; a success on the main
                // URL ends the chain.
                if (result.isSuccess()) {
                    callback.onResult(new Result<>(Result.SUCCESS, mainUrl));
                    return;
                }

                // Fails in accessing the main url. Access backup url.
                checkUrlAvailable("login.web.validate_backup", backupUrl,
                        new ResultCallback5<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                if (result.isSuccess()) {
                                    callback.onResult(new Result<>(Result.SUCCESS, backupUrl));
                                } else {
                                    // Both URLs failed: the caller gets code 23 with the resource
                                    // id of the URL error string.
                                    callback.onResult(new Result<String>(23, false,
                                            ResUtils.string("m4399_ope_account_url_error")));
                                }
                            }
                        });
            }
        });
    }
}
