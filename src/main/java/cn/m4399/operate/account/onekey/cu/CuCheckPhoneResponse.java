/*
 * Decides whether the server's check-phone reply succeeded and reads from it whether the phone
 * number is new.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Json response of checking whether the phone no is new.
 */
public class CuCheckPhoneResponse implements JsonResponse {
    boolean isNewer;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return HttpURLConnection.HTTP_OK == statusCode &&
                new JsonChecker()
                        .addValueCheck(100, "code")
                        .addExistsCheck("result")
                        .check(body);
    }

    @Override
    public void parse(JSONObject body) {
        // A missing newer field defaults to 0, so only an explicit 1 sets isNewer.
        isNewer = (1 == body.optInt("newer", 0));
    }
}
