/*
 * Holds one coupon, filled from a JSON object by readJson, with a readable toString for logging.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class Coupon {
    public int status;
    public int minRecharge;
    public int quota;
    public int iconType;
    public String couponId;
    public String couponName;
    public String expireTime;
    public String limitGames;
    public String iconTitle;
    public long expireMillis;

    public void readJson(JSONObject json) {
        // Every field is overwritten on each call. Missing strings become empty strings and
        // missing numbers become zero.
        this.couponId = json.optString("id", "");
        this.couponName = json.optString("name", "");
        this.quota = json.optInt("quota", 0);
        this.minRecharge = json.optInt("min_recharge");
        this.expireTime = json.optString("expire_time", "");
        this.limitGames = json.optString("limit_games", "");
        this.status = json.optInt("status");
        // Read as a long, separate from the text expire_time. toString leaves out this value and
        // iconType.
        this.expireMillis = json.optLong("expire");
        this.iconType = json.optInt("icon_type");
        this.iconTitle = json.optString("icon_title");
    }

    @Override
    public String toString() {
        return "Coupon{" +
            "id='" + couponId + '\'' +
            ", name='" + couponName + '\'' +
            ", quota=" + quota +
            ", minRecharge=" + minRecharge +
            ", expireTime='" + expireTime + '\'' +
            ", limitGames='" + limitGames + '\'' +
            ", status=" + status +
            ", iconTitle=" + iconTitle +
            '}';
    }
}
