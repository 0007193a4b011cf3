/*
 * Re-sends the game protocol agreement after network failures, up to three attempts, using the
 * version last saved in shared preferences. The agreed flag is set only by a network error and
 * cleared by a success. That flag decides whether retryAgreeIfNeeded sends anything.
 */
package cn.m4399.operate;

import java.util.HashMap;

import result.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;

/**
 * 游戏协议确认
 */
public class GameProtocolAgreement {
    private static int retryCount;
    private static boolean agreed;

    private static void requestAgree(int version) {
        HashMap deviceParams = DeviceManager.getInstance().getDeviceParams();
        deviceParams.put("version", String.valueOf(version));
        deviceParams.put("uid", DeviceManager.getInstance().getUser().uid);
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/gameProtocol-agree.html")
                .addBodyParams(deviceParams)
                .executeAsync(new ResultCallback5<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        // Failures other than network errors leave the flag as it was.
                        if (result.success()) {
                            agreed = false;
                        } else if (result.networkError()) {
                            agreed = true;
                            if (retryCount > 0) {
                                retryAgreeIfNeeded();
                            }
                        }
                    }
                });
        // save latest version in anyway
        SharedPrefs.saveInt("key_game_protocol_version", version);
    }

    public static void retryAgreeIfNeeded() {
        // Retry at most 3 times
        if (agreed && retryCount < 3) {
            // Version 0 is sent when none has been saved yet.
            int version = SharedPrefs.getInt("key_game_protocol_version", 0);
            requestAgree(version);
            // For example, three network errors in a row raise retryCount to 3, after which no
            // further request is sent.
            retryCount++;
        }
    }
}
