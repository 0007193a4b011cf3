package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

/**
 * The quick (carrier one-key) login page of one login session: the two web-login links beside it,
 * the privacies shown after the operator's, and the extra params sent with the token exchange.
 * They come with the quick-login label ("sdk_third_login_swith"), whose result reads:
 * <pre>
 * {"func_switch": 1, "privacy_url": "", "agreement_url": "",
 *  "privacies": [{"name": "", "url": ""}], "options": {"key": "value"}}
 * </pre>
 * The carrier's login page attaches itself and takes the session's title (login or switch).
 */
public class SessionState {
    /**
     * Replaced on each successful load and never null; an absent list gives an empty array.
     */
    private JSONArray privacies = new JSONArray();
    private final ParamMap<String, String> options = new ParamMap<>();
    /**
     * This is 0 until load runs, and then attach leaves the page's title as it is.
     */
    private int titleRes;

    public static class Info {
        public String privacyUrl;
        public String agreementUrl;
    }

    public JSONArray getPrivacies() {
        return privacies;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Applies the title of the most recent load.
     */
    public void attach(Activity page) {
        if (titleRes != 0) {
            page.setTitle(titleRes);
        }
    }

    /**
     * @param titleRes The title of the login page, login or switch.
     */
    public void load(final ResultCallback5<Info> callback, int titleRes) {
        this.titleRes = titleRes;
        ParamMap<String, String> params = DeviceManager.getInstance().getDeviceParams()
                .with("state", DeviceManager.getInstance().getUser().state)
                .with("key", "sdk_third_login_swith");
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // Both the request and the body's code must be 200. Otherwise the caller
                        // gets that code and message, and privacies and options keep the values
                        // from the last load.
                        if (!result.isSuccess() || result.code() != 200) {
                            callback.onResult(new Result<Info>(result.code(), false, result.message()));
                            return;
                        }
                        JSONObject data = result.data().getData();
                        Info info = new Info();
                        info.privacyUrl = data.optString("privacy_url");
                        info.agreementUrl = data.optString("agreement_url");
                        JSONArray list = data.optJSONArray("privacies");
                        privacies = list == null ? new JSONArray() : list;
                        // Cleared before filling so that keys from an earlier load don't remain. A
                        // missing options object leaves the map empty.
                        options.clear();
                        JSONObject extra = data.optJSONObject("options");
                        // The loop ends at once when there is no options object.
                        for (Iterator<String> keys = extra == null ? null : extra.keys();
                             keys != null && keys.hasNext(); ) {
                            String key = keys.next();
                            options.put(key, extra.optString(key));
                        }
                        // Only the two links go back in the result; privacies and options stay on
                        // this object.
                        callback.onResult(new Result<>(result, info));
                    }
                });
    }
}
