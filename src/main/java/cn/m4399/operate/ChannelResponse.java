package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The pay channels of the pay config, keyed by channel id under "channels", sorted by rank, with
 * the server's channel "flag".
 */
public class ChannelResponse implements JsonResponse {
    List<PayChannel> channels = new ArrayList<>();
    int flag;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // parse reads "channels" without a null check, so it depends on this test passing first.
        return code == 200 && null != json.optJSONObject("channels");
    }

    @Override
    public void parse(JSONObject json) {
        flag = json.optInt("flag");
        JSONObject list = json.optJSONObject("channels");
        for (Iterator<String> ids = list.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject channel = list.optJSONObject(id);
            if (channel != null) {
                channels.add(new PayChannel(id, channel));
            }
        }
        // JSON key order is not kept, so sorting sets the display order. Entries that are not
        // objects are skipped.
        Collections.sort(channels);
    }
}
