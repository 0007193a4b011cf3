/*
 * Parses a login reply in one of two shapes. Code 100 carries a uid, tokens and a register flag,
 * while code 100001 carries a phone and a list of accounts to choose from. isSuccess must run
 * before parse, since it stores the code that parse branches on.
 */
package login;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse implements JsonResponse {

    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    /**
     * Set by isSuccess; before that it is 0, which makes parse take the multi-account branch.
     */
    private int code;
    @Override
    public boolean isSuccess(int statusCode, JSONObject jsonPayload) {
        // A missing "code" reads as 0 and fails the check.
        code = jsonPayload.optInt("code");
        // 成功登录和处于多账号的响应码 100、100001
        return statusCode == 200
                && (code == 100 || code == 100001)
                && !jsonPayload.isNull("result");
    }

    @Override
    public void parse(JSONObject jsonPayload) {
        if (code == 100) {
            uid = jsonPayload.optString("uid");
            accessToken = jsonPayload.optString("accessToken");
            refreshToken = jsonPayload.optString("refreshToken");
            // A "register" value of 1 gives true; an absent value counts as 0.
            register = jsonPayload.optInt("register", 0) == 1;
        } else {
            // A missing phone falls back to the masked placeholder.
            phone = jsonPayload.optString("phone", "1**********");
            JSONArray data = jsonPayload.optJSONArray("data");
            if (data != null) {
                // Entries that are not JSON objects are skipped. users is never cleared, so a
                // second parse appends the accounts again.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item != null) {
                        users.add(new AccountItem(
                                item.optString("uid"),
                                item.optString("username"),
                                item.optString("nick"),
                                item.optString("loginTime"),
                                item.optString("sface")));
                    }
                }
            }
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }

    public String getUid() {
        return uid;
    }

    /**
     * Package-private so TokenExchanger can read phone and users for the account choice.
     */
    String phone;
    final List<AccountItem> users = new ArrayList<>();
}
