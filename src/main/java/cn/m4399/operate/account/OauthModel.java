/*
 * Response model for the login callback request. isSuccess stores the code and message, refreshes
 * LoginBindPhone's settings and accepts a fixed set of codes. parse relies on that stored code, so
 * it must run after isSuccess. It applies network and runtime settings, then fills the user,
 * verification, sync dialog or fallback login URLs according to the code. needsVerify and
 * isLoggedIn classify the same stored code.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements JsonResponse, Serializable {

    /**
     * Set by isSuccess; parse and the predicates read it.
     */
    int code;
    String message;
    UserModel user;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;

    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        code = json.optInt("code");
        message = json.optString("message");
        // Runs on every response, rejected codes included, so binding settings always follow the
        // latest response.
        LoginBindPhone.parseConnects(json);

        // Any other code, e.g. 201, makes the response a failure.
        return code == 200 ||
                code == 100 ||
                code == 101 ||
                code == 102 ||
                code == 10219 ||
                code == 103 ||
                code == 104 ||
                code == 607 ||
                code == 608;
    }

    @Override
    public void parse(JSONObject json) {
        // These settings are applied for every accepted code, before any field parsing.
        DeviceManager.getInstance().getNetworkSwitch().updateAssistSwitch(json);
        ActionRouter.setRuntime(json);
        // user is never null after parse, but only codes 100, 101, 102, 200 and 10219 fill it; for
        // example 607 leaves it empty.
        user = new UserModel();
        switch (code) {
            case 100:
            case 200:
                user.parse(json);
                break;
            case 101:
                // For 101 the user sits under a nested "user" object and may be absent;
                // verification data is parsed as well.
                JSONObject userJson = json.optJSONObject("user");
                if (userJson != null) {
                    user.parse(userJson);
                }
                verifyModel = new VerifyModel();
                verifyModel.parse(json, message);
                break;
            case 103:
            case 104:
                verifyModel = new VerifyModel();
                verifyModel.parse(json, message);
                break;
            case 102:
            case 10219:
                userJson = json.optJSONObject("user");
                if (userJson != null) {
                    user.parse(userJson);
                }
                // Codes 102 and 10219 always get a sync dialog model, left empty when "config" is
                // missing.
                syncUiModel = new SyncUiModel();
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    syncUiModel.parseDialog(config);
                }
                break;
            case 607:
            case 608:
                // optString yields an empty string for each missing URL.
                webMainUrl = json.optString("login_url");
                webBackupUrl = json.optString("login_url_backup");
                smsMainUrl = json.optString("login_url_phone");
                smsBackupUrl = json.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    /**
     * Exactly the codes that carry a VerifyModel.
     */
    public boolean needsVerify() {
        return code == 101
                || code == 103
                || code == 104;
    }

    public boolean isLoggedIn() {
        return code == 100 || code == 200;
    }

    @Override
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + user +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }

    /**
     * Text for the sync dialog; every field defaults to an empty string and confirmText falls back
     * to the localized confirm label when the button or its name is missing.
     */
    static class SyncUiModel implements Serializable {
        String title;
        String content;
        String account;
        String nickname;
        String confirmText;

        void parseDialog(JSONObject json) {
            title = json.optString("title", "");
            content = json.optString("content", "");
            account = json.optString("account", "");
            nickname = json.optString("nickname", "");

            JSONObject button = json.optJSONObject("btn_ok");
            if (button != null) {
                confirmText = button.optString("name", "");
            }
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = ResUtils.getString(ResUtils.getStringId("m4399_action_confirm"));
            }
        }
    }
}
