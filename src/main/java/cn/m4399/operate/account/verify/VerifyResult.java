package cn.m4399.operate.account.verify;

import common.ErrorMessages;

import org.json.JSONObject;

/**
 * String fields of one verification, which put can chain.
 */
public class VerifyResult extends ErrorMessages<String, String> {
    @Override
    public VerifyResult put(String key, String value) {
        super.put(key, value);
        return this;
    }

    /**
     * The verification's fields as one JSON object, sent as the "captcha" param of the login
     * request that follows it.
     */
    public String getCaptcha() {
        // Each field becomes one string member, so type 0 gives "type":"0".
        return new JSONObject(asMap()).toString();
    }
}
