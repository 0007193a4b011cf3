/*
 * Fetches a server-side tip text by key. It posts the device parameters plus the key and passes
 * the response's "tips" string to the callback.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

public class LabelLoader {
    static void load(final String key,
                     final ResultCallback5<String> callback) {
        HttpRequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(DeviceManager.getInstance().getDeviceParams().with("key", key))
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        // Only a successful response whose code is 200 reaches the callback, and
                        // in every other case the callback is not called. A missing "tips" field
                        // yields an empty string.
                        if (response.success() && response.code() == 200) {
                            callback.onResult(new Result<String>(Result.OK, response.data().json()
                                    .optString("tips")));
                        }
                    }
                });
    }
}
