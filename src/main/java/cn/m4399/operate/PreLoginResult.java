package cn.m4399.operate;

import org.json.JSONObject;

/**
 * China Mobile's pre-login answer: its code (0 is success), message and the masked number. Before
 * any answer the code is 80104, no pre-login yet.
 */
class PreLoginResult {
    int code = 80104;
    String message = "";
    String securityPhone = "";

    static PreLoginResult parse(JSONObject json) {
        PreLoginResult result = new PreLoginResult();
        // A missing resultCode keeps 80104, so such an answer never counts as success.
        result.code = json.optInt("resultCode", result.code);
        result.message = json.optString("resultMsg");
        result.securityPhone = json.optString("securityPhone");
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }
}
