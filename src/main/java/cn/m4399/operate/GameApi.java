/*
 * Calls two 4399 open API endpoints for the current user, each taking the user's state from
 * DeviceManager. The complaint-info GET filters its result before the caller sees it. The game-URL
 * POST passes its result straight through.
 */
package cn.m4399.operate;

import java.util.Map;

import result.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class GameApi {
    private DeviceManager getProvider() {
        return cn.m4399.operate.provider.DeviceManager.getInstance();
    }

    public void fetchComplaintInfo(final ResultCallback5<HttpResponse2> callback) {
        // Every "|" in the formatted URL becomes %7C, including any inside the game key or state,
        // because those values are inserted without other encoding.
        String url = String.format("https://m.4399api.com/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s",
                SessionManager.getInstance().getProvider().getGameKey(),
                getProvider().getUser().state)
                .replace("|", "%7C");

        HttpRequestBuilder.get()
                .setUrl(url)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // Anything but a successful result with code 200 reaches the caller as a
                        // new FAILED result, so the original error code is not passed on.
                        if (result.success() && result.code() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<HttpResponse2>(Result.FAILED));
                        }
                    }
                });
    }

    public void fetchGameUrl(String type, ResultCallback5<HttpResponse2> callback) {
        Map params = cn.m4399.operate.provider.DeviceManager.getInstance().getDeviceParams();
        params.put("state", getProvider().getUser().state);
        params.put("type", type);
        // Unlike fetchComplaintInfo, the callback here gets the raw result, non-200 codes
        // included.
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/game-geturl.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, callback);
    }
}
