/*
 * Requests recommendations from the server with an asynchronous POST of the device parameters plus
 * the game key and the user state, and passes the outcome to the caller's callback.
 */
package floatball;

import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.Map;

class RecommendRequest {

    void fetchRecommend(final ResultCallback5<HttpResponse2> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("gamekey", SessionManager.getInstance().getProvider().getGameKey());
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl("https://m.gameapi.example/openapiv2/recommend-cunstomrecommend.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // The callback gets the server result only when the request succeeded with
                        // code 200; any other outcome is replaced by a newly built failure result.
                        if (result.isSuccess() && result.code()  == 200) {
                            callback.onResult(result);
                        } else{
                            callback.onResult(new Result<HttpResponse2>(Result.FAILURE));
                        }
                    }
                });
    }
}
