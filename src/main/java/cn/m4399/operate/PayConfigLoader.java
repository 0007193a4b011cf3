package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

/**
 * Loads the game's pay config (an answer with "result" and its "pay" object) and keeps the last
 * one that loaded; config stays null until then.
 */
class PayConfigLoader {
    /**
     * Written only on success, so a failed load keeps the previous config.
     */
    PayConfig config;

    void loadPayConfig(final ResultCallback5<PayConfig> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        // Sends the current user's state with the game key.
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/pay-config.html")
                .addBodyParams(params)
                .executeAsyncTyped(PayConfig.class, new ResultCallback5<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        // The config is updated first; the callback then gets every result,
                        // success or not.
                        if (result.isSuccess()) {
                            config = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }
}
