package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a user's click on an SDK element as a stat: the event's code and its extra data, with
 * the game, user and device it came from.
 */
public class ClickEventReporter {
    public static void reportClickEvent(int event, String extra) {
        DeviceManager device = DeviceManager.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("event", String.valueOf(event));
        // A null extra is sent as an empty string, so the "ext" key is always present.
        params.put("ext", extra == null ? "" : extra);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        params.put("uid", device.getUser().uid);
        params.put("udid", device.getStoredUdid());
        params.put("sdk_version", DeviceManager.getVersion());
        // Client time in epoch milliseconds, taken when the event is reported.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        StatReporter2.report(params);
    }

    /**
     * reportEvent, report and postEvent all go through reportClickEvent.
     */
    public static void reportEvent(int event) {
        reportClickEvent(event, "");
    }

    public static void report(int event, String extra) {
        reportClickEvent(event, extra);
    }

    public static void postEvent(int event, String extra) {
        reportClickEvent(event, extra);
    }
}
