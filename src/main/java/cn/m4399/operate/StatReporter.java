/*
 * Fires a GET to a fixed stat endpoint that carries the given mark plus the current time in
 * milliseconds, SDK version, game key, stored device id and platform as query parameters; nothing
 * is returned to the caller.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class StatReporter {
    public static void reportStat(String mark) {
        HttpRequestBuilder.get()
                .setUrl("https://sdk-tj.img4399.com/c.jpg")
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", DeviceManager.getVersion())
                .addQueryParam("project", "dujia")
                .addQueryParam("game_key", SessionManager.getInstance().getProvider().getGameKey())
                .addQueryParam("mark", mark)
                .addQueryParam("udid", DeviceManager.getInstance().getStoredUdid())
                .addQueryParam("platform", "android")
                .fire();
    }
}
