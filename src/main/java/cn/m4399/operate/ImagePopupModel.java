package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The type-4 manual-review popup: title, warning and tip texts, the account bar, the close button,
 * and the review, foreign-user, feedback and account-cancel links.
 */
public class ImagePopupModel {
    public String id;
    public boolean onlyFirst;
    public String title;
    public String warnTip;
    public int warnIcon;
    public String tip;
    public float dimAmount = 0.6f;
    public final ActionInfo closeAction = new ActionInfo();
    public final ActionInfo accountAction = new ActionInfo();
    public final AccountInfo account = new AccountInfo();
    public final Link reviewLink = new Link();
    public final Link foreignLink = new Link();
    public final Link feedbackLink = new Link();
    public final Link destroyLink = new Link();

    void parse(JSONObject json) {
        id = json.optString("id");
        // Only 1 counts as true; any other or missing value is false.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnIcon = json.optInt("warn_icon");
        tip = json.optString("tip");
        // A missing "transparency" keeps 0.6. The double is narrowed to float.
        dimAmount = (float) json.optDouble("transparency", dimAmount);
        closeAction.parse(json.optJSONObject("close_button"));
        // The one "account" object feeds both the account action and the account bar.
        JSONObject jAccount = json.optJSONObject("account");
        accountAction.parse(jAccount);
        account.parse(jAccount);
        reviewLink.parse(json.optJSONObject("review_link"));
        foreignLink.parse(json.optJSONObject("foreign_link"));
        feedbackLink.parse(json.optJSONObject("feedback_link"));
        destroyLink.parse(json.optJSONObject("destroy_link"));
    }

    /**
     * The account bar: shown when "show" is 1, with the account's name.
     */
    public static class AccountInfo {
        public boolean visible;
        public String name;

        void parse(JSONObject json) {
            // A null object leaves visible false and name null.
            if (json != null) {
                visible = json.optInt("show") == 1;
                name = json.optString("name");
            }
        }
    }

    /**
     * A link's text and its URL; the review and foreign-user URLs are formats for the uid, the
     * access token and the client id.
     */
    public static class Link {
        public String text;
        public String url;

        void parse(JSONObject json) {
            // A null object leaves text and url null.
            if (json != null) {
                text = json.optString("name");
                url = json.optString("url");
            }
        }
    }
}
