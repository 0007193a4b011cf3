/*
 * Loads the label configuration (video edit and share tips, and a share time) and serves it from a
 * static cache afterwards. The first successful response is handed to the caller and then stored.
 * A failure is reported as a bare FAILURE result and leaves the cache empty, so the next call asks
 * the server again.
 */
package cn.m4399.operate;

import result.Result;
import org.json.JSONObject;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class LabelConfigLoader {
    private static LabelConfig cachedConfig;

    public static void fetchLabelConfig(final ResultCallback5<LabelConfig> callback) {
        // Calls made before the first response arrives each start their own request, because the
        // cache is set only inside the callback.
        if (cachedConfig == null) {
            HttpRequestBuilder.post()
                    .setUrl("https://m.gameapi.example/openapiv2/label-index.html")
                    .addBodyParams(DeviceManager.getInstance().getDeviceParams()
                            .append("key", "sdk_msg_screencap"))
                    .executeAsyncTyped(LabelConfig.class, new ResultCallback5<LabelConfig>() {
                        @Override
                        public void onResult(Result<LabelConfig> result) {
                            if (result.isSuccess()) {
                                // The caller is notified before the value is cached, so a fetch
                                // started from inside this callback still finds the cache empty
                                // and sends another request.
                                callback.onResult(result);
                                cachedConfig = result.data();
                            } else {
                                callback.onResult(new Result<LabelConfig>(Result.FAILURE));
                            }
                        }
                    });
        } else {
            // A cache hit answers synchronously on the caller's thread.
            callback.onResult(new Result<LabelConfig>(Result.SUCCESS, cachedConfig));
        }
    }

    public static class LabelConfig implements JsonResponse {
        public String videoEditTips;
        public String videoShareTips;
        public int videoShareTime;

        @Override
        public boolean isSuccess(int code, JSONObject jo) {
            return new JsonChecker()
                    .addValueCheck(200, "code")
                    .addNotEmptyCheck("result")
                    .check(jo);
        }

        @Override
        public void parse(JSONObject jo) {
            videoEditTips = jo.optString("video_edit_tips");
            videoShareTips = jo.optString("video_share_tips");
            // optInt gives 0 when the field is missing or not numeric.
            videoShareTime = jo.optInt("video_share_time");
        }
    }
}
