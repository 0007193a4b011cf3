package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The delayed-coupon records that the user-center page syncs, keyed "uid-couponKey", kept in the
 * SDK's preferences from one start to the next. DeviceManager creates it at init.
 */
public class CouponDelayManager {
    private static final String KEY_RECORDS = "key_delay_coupon_records";
    private final Map<String, Integer> records = new HashMap<>();

    public CouponDelayManager() {
        try {
            JSONObject saved = new JSONObject(SharedPrefs.getString(KEY_RECORDS, "{}"));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String key = it.next();
                records.put(key, saved.optInt(key));
            }
        } catch (JSONException e) {
            Logger.verboseObject(e.getMessage());
        }
    }

    public Map<String, Integer> getRecords() {
        return records;
    }

    public void save() {
        SharedPrefs.saveString(KEY_RECORDS, new JSONObject(records).toString());
    }

    public void clear() {
        records.clear();
        save();
    }
}
