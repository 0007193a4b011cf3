/*
 * Holds one pre-login reply from the carrier SDK. parseStatus builds it from the SDK's JSON,
 * isValid decides whether it can be reused, toLoginResult maps it to the shared PreLoginStatus,
 * and toJson and toString feed error reports and logs.
 */
package cn.m4399.operate.account.onekey.cu;

import result.Result;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre login(after get accessCode) result from Unicom.
 */
class CuPreLoginStatus {
    /**
     * Starts as a failure code, so an unfilled status is never valid.
     */
    int resultCode = 80104;
    String resultMsg;

    int operator;
    String fakeMobile;
    String accessCode;
    long expireTime;

    String seq;
    /**
     * Set only by a successful phone check in CuPreLoginManager.
     */
    boolean newPhoneNo;

    CuPreLoginStatus() {
    }

    CuPreLoginStatus(Result<?> result) {
        resultCode = result.code();
        resultMsg = result.message();
    }

    static CuPreLoginStatus parseStatus(String loginInfo) {
        CuPreLoginStatus status = new CuPreLoginStatus();

        try {
            JSONObject jsonObject = new JSONObject(loginInfo);

            int code = jsonObject.optInt("resultCode");
            // The SDK's success code 100 becomes 0, so 100 gives 0 while 200 stays 200; a missing
            // resultCode reads as 0.
            status.resultCode = (100 == code) ? 0 : code;
            status.resultMsg = jsonObject.optString("resultMsg");
            status.seq = jsonObject.optString("seq");

            JSONObject data = jsonObject.optJSONObject("resultData");
            if (null != data) {
                status.accessCode = data.optString("accessCode");
                status.fakeMobile = data.optString("fakeMobile");
                // Without exp the expiry defaults to 180; without resultData these four fields
                // stay null or zero.
                status.expireTime = data.optLong("exp", 180);
                status.operator = data.optInt("operator");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable input yields code 185 with a parse-error message.
            status.resultCode = 185;
            status.resultMsg = ResUtils.getString(ResUtils.getStringId("m4399_network_error_parse"));
        }

        return status;
    }

    boolean isValid() {
        // Needs both a zero code and expireTime above the current System.currentTimeMillis()
        // value.
        return 0 == resultCode && System.currentTimeMillis() < expireTime;
    }

    String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("code", resultCode);
            json.putOpt("msg", resultMsg);
            json.putOpt("seq", seq);

            JSONObject data = new JSONObject();
            data.putOpt("fakeMobile", fakeMobile);
            data.putOpt("accessCode", accessCode);
            data.putOpt("exp", expireTime);

            json.putOpt("response", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    PreLoginStatus toLoginResult() {
        // Maps the Unicom operator code to the carrier code.
        int carrier = 3;
        // Operator 1 gives 0, 2 gives 2, 3 gives 1, and any other value keeps 3.
        if (1 == operator) {
            carrier = 0;
        } else if (2 == operator) {
            carrier = 2;
        } else if (3 == operator) {
            carrier = 1;
        }

        return new PreLoginStatus(resultCode, carrier, 1, fakeMobile, newPhoneNo);
    }

    @Override
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + expireTime +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
