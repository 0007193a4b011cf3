/*
 * Holds the content of a face verification popup: status code, title, body, a link and four
 * buttons. The two-argument constructor fills defaults from a status. parse then overwrites fields
 * from the server JSON and maps the icon string to a status code.
 */
package app.faceverify;

import android.text.TextUtils;

import cn.m4399.operate.ResUtils;
import app.faceverify.FaceVerifyHelper.FaceStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyInfo {
    // 初始值不对应任何 FaceStatus 的状态码
    public int status = 4;
    public String title;
    public String content;
    public boolean onlyFirst;
    public LinkInfo link = new LinkInfo();
    public PopupButton closeButton = new PopupButton();
    public PopupButton changeAccountButton = new PopupButton();
    public PopupButton primaryButton = new PopupButton();
    public PopupButton secondaryButton = new PopupButton();

    public FaceVerifyInfo() {

    }

    /**
     * Maintenance (code 0) gives a quit-game primary button with func "exit_game". Any other code
     * gives the success action label with func "fv_exit_popup". For example, code 2 gives
     * "fv_exit_popup".
     */
    public FaceVerifyInfo(int status, String title) {
        this.status = status;
        this.title = title;
        this.primaryButton.name = ResUtils.getString(ResUtils.getStringRes(
                status
                        == FaceStatus.maintain.getCode() ?
                        "m4399_ope_quit_game" : "m4399_ope_fv_status_success_action"));
        this.primaryButton.func = status == FaceStatus.maintain.getCode() ?
                "exit_game" : "fv_exit_popup";

    }

    /**
     * A null json keeps the constructor defaults. Missing string keys become "" through optString,
     * which replaces the default title.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing key reads as 0, so only an explicit 1 sets onlyFirst.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        JSONObject changeAccount = json.optJSONObject("btn_change_account");
        changeAccountButton.parse(changeAccount);
        JSONObject link = json.optJSONObject("link");
        this.link.parse(link);

        JSONObject closeBtnJson = json.optJSONObject("close_button");
        closeButton.parse(closeBtnJson);
        // Array entry 0 fills the primary button and entry 1 the secondary one. Any further
        // entries are ignored, and a missing array keeps the defaults.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                primaryButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondaryButton.parse(buttons.optJSONObject(1));
            }
        }
        // "face_detect" maps to the limit code 3. An unknown or empty icon keeps the current
        // status.
        String icon = json.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            switch (icon) {
                case "face_detect":
                    status = FaceStatus.limit.getCode();
                    break;
                case "face_detect_fail":
                    status = FaceStatus.fail.getCode();
                    break;
                case "face_detect_success":
                    status = FaceStatus.success.getCode();
                    break;
                case "face_detect_maintain":
                    status = FaceStatus.maintain.getCode();
                    break;
                default:
                    break;
            }
        }
    }

    public static class LinkInfo {
        public String url;
        public String name;
        public int forumId;
        public int tid;

        /**
         * A null json leaves every field unchanged. forums_id and tid default to 0 when absent.
         */
        private void parse(JSONObject json) {
            if (null == json) {
                return;
            }
            url = json.optString("url");
            name = json.optString("name");
            forumId = json.optInt("forums_id");
            tid = json.optInt("tid", 0);
        }
    }
}
