/*
 * Fetches the default entry configuration once and keeps it in the static cachedConfig. Later
 * calls are answered at once from that cache, without a request. A request posts the device
 * parameters plus a fixed key. A failed response never calls the callback.
 */
package cn.m4399.operate;

import result.Result;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class EnterConfigLoader {

    /**
     * Package-visible shared cache. It stays null until a successful response sets it.
     */
    static JSONObject cachedConfig;

    public static void loadEnterConfig(final ResultCallback5<JSONObject> callback) {
        // Concurrent calls made before the first response each send their own request, because the
        // cache is still null.
        if (null != cachedConfig) {
            callback.onResult(new Result<>(Result.SUCCESS, cachedConfig));
            return;
        }

        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("key", "sdk_enter_default");
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(EnterConfigResult.class, new ResultCallback5<EnterConfigResult>() {
                    @Override
                    public void onResult(Result<EnterConfigResult> result) {
                        // On failure nothing is reported to the caller and the cache stays empty.
                        if (!result.isSuccess()) {
                            return;
                        }

                        // If the response has no fallback_args object, this stores null: the
                        // caller gets a success result with null data, and the next call requests
                        // again.
                        cachedConfig = result.getData().fallbackArgs;
                        callback.onResult(new Result<JSONObject>(Result.SUCCESS, cachedConfig));
                    }
                });
    }

    private static class EnterConfigResult implements JsonResponse {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs both code 200 in the body and a non-null result field.
            return json.optInt("code") == 200
                    && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
