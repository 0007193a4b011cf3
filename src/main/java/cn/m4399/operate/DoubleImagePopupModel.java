package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The type-3 real-name popup: the name and ID-number form with its labels and hints, the warning
 * and tip texts, the account bar, the close button, the commit and account-cancel buttons, and the
 * foreign-user and feedback links.
 */
public class DoubleImagePopupModel {
    public String id;
    public boolean onlyFirst;
    public String title;
    public String warnTip;
    public int warnIconFlag;
    public String nameLabel;
    public String nameHint;
    public String idLabel;
    public String idHint;
    public String tip;
    /**
     * The dim used when the server sends no "transparency".
     */
    public float dimAmount = 0.6f;
    public final ActionInfo close_action = new ActionInfo();
    public final ActionInfo account_action = new ActionInfo();
    public final ButtonInfo defaultAccount = new ButtonInfo();
    public final ButtonInfo callbackAccount = new ButtonInfo();
    public final ButtonInfo commit = new ButtonInfo();
    public final ButtonInfo destroy = new ButtonInfo();
    public final ForumTopic foreignLink = new ForumTopic();
    public final ForumTopic feedbackLink = new ForumTopic();

    public void parse(JSONObject json) {
        id = json.optString("id");
        // Only the value 1 turns this on. A missing field or any other number gives false.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnIconFlag = json.optInt("warn_icon");
        nameLabel = json.optString("name_label");
        nameHint = json.optString("name_hint");
        idLabel = json.optString("id_label");
        idHint = json.optString("id_hint");
        tip = json.optString("tip");
        // Falls back to the current value, so a missing or non-numeric "transparency" leaves the
        // dim unchanged. A repeat parse keeps the last one.
        dimAmount = (float) json.optDouble("transparency", dimAmount);
        close_action.parse(json.optJSONObject("close_button"));
        // The same "account" object supplies both the bar's action and its show flag and text.
        account_action.parse(json.optJSONObject("account"));
        defaultAccount.parse(json.optJSONObject("account"));
        callbackAccount.parse(json.optJSONObject("callback_account"));
        commit.parse(json.optJSONObject("commit_button"));
        destroy.parse(json.optJSONObject("destroy_link"));
        foreignLink.parse(json.optJSONObject("foreign_link"));
        feedbackLink.parse(json.optJSONObject("feedback_link"));
    }

    /**
     * A button or bar: shown when "show" is 1, with its text.
     */
    public static class ButtonInfo {
        public boolean visible;
        public String text;

        void parse(JSONObject json) {
            // A missing object leaves visible and text as they were: false and null on a fresh
            // instance.
            if (json != null) {
                visible = json.optInt("show") == 1;
                text = json.optString("name");
            }
        }
    }
}
