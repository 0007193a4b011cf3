package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;
import result.Result;

/**
 * The delayed-coupon records that the user-center page syncs, keyed "uid-couponKey", kept in the
 * SDK's preferences from one start to the next. DeviceManager creates it at init. It also asks
 * the server for the user's delayed coupon and keeps how many seconds are left until it can be
 * received.
 */
public class CouponDelayManager {
    private static final String KEY_RECORDS = "key_delay_coupon_records";
    private final Map<String, Integer> records = new HashMap<>();
    private int delaySeconds;

    public CouponDelayManager() {
        try {
            // With nothing saved yet, this reads "{}", so the first start has no records. Saved
            // text that fails to parse is logged, and the records start empty.
            JSONObject saved = new JSONObject(SharedPrefs.getString(KEY_RECORDS, "{}"));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String key = it.next();
                // A saved value that isn't a number reads as 0.
                records.put(key, saved.optInt(key));
            }
        } catch (JSONException e) {
            Logger.verboseObject(e.getMessage());
        }
    }

    /**
     * This is the live map, not a copy. Callers that change it must call save for the change to
     * survive a restart.
     */
    public Map<String, Integer> getRecords() {
        return records;
    }

    public void save() {
        // Writes the whole map each time. The constructor reads it back on the next start.
        SharedPrefs.saveString(KEY_RECORDS, new JSONObject(records).toString());
    }

    public void clear() {
        records.clear();
        save();
    }

    /** The coupons the page has recorded for its users, as "uid-couponKey". */
    public Set<String> getReceivedCoupons() {
        // A live view of the map's keys. It follows later changes, and removing a key here removes
        // its record.
        return records.keySet();
    }

    /** Seconds until the delayed coupon of the last request can be received; 0 means now. */
    public int getDelaySeconds() {
        return delaySeconds;
    }

    /**
     * Asks for the current user's delayed coupon. A body with code 200 carries the waiting time
     * in result.time (seconds); the raw response goes on to the callback either way.
     */
    public void requestDelayCoupon(final ResultCallback5<Response> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("uid", DeviceManager.getInstance().getUser().uid);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        HttpRequestBuilder.post().setUrl("https://m.api.example/openapiv2/gbcoupon-delay.html")
                .addBodyParams(params)
                .executeAsync(new ResultCallback5<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        JSONObject json = null == result.getData() ? null : result.getData().toJson();
                        if (null != json && json.optInt("code") == 200 && null != json.optJSONObject("result")) {
                            // A negative time is stored as 0. A failed request or another body
                            // code leaves the previous value in place.
                            delaySeconds = Math.max(0, json.optJSONObject("result").optInt("time"));
                        }
                        callback.onResult(result);
                    }
                });
    }
}
