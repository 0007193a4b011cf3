/*
 * Posts the device parameters, the current user's state and the stored login type to the OAuth
 * endpoint. The response is parsed as OauthModel and handed straight to the caller's callback.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * OAuth 请求
 */
public class OAuthLoader {

    public static void request(final ResultCallback5<OauthModel> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        String state = DeviceManager.getInstance().getUser().state;
        params.put("state", state);
        // Falls back to "4399" when no login type has been stored.
        params.put("source", SharedPrefs.getString("key_login_type", "4399"));
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/oauth.html")
                .addBodyParams(params)
                .executeAsyncTyped(OauthModel.class, callback);
    }

}
