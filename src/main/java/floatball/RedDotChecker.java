/*
 * Asks the server, with an asynchronous POST of the device parameters and the user's uid, whether
 * a red dot should show, and reports the answer as success or failure.
 */
package floatball;

import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.Map;

class RedDotChecker {

    void checkRedDot(final ResultCallback5<Void> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("uid", DeviceManager.getInstance().getUser().uid);

        HttpRequestBuilder.post()
                .setUrl("https://m.gameapi.example/openapiv2/game-reddot.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // A dot needs a successful request, code 200 and a JSON result field that
                        // is true; a missing or non-boolean field counts as false. The callback
                        // gets only the shared SUCCESS or FAILURE result, with no response data.
                        if (result.isSuccess() && result.code() == 200 && result.data().getJson().optBoolean("result",
                                false)) {
                            callback.onResult(Result.SUCCESS);
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }
}
