/*
 * Parses a notice's settings from JSON on top of the inherited button parsing. It reads display
 * flags, text, an optional forum link, pre-start countdown texts and timings, background
 * transparency and an optional close button.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class NoticeConfig extends DialogButtons {
    public String id;
    public String content;
    public String tips;
    public ForumTopic link;
    public boolean must;
    public boolean onlyFirst;
    public boolean logoutOnClose;
    public ActionInfo closeButton;
    public float transparency = 0.6f;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStart;
    public long beforeStartCountdown;

    @Override
    void parseButtons(JSONObject obj) {
        super.parseButtons(obj);
        // These flags are true only when the value is exactly 1; a missing key reads as 0 and
        // gives false.
        onlyFirst = obj.optInt("only_first") == 1;
        logoutOnClose = obj.optInt("do_logout") == 1;
        must = obj.optInt("must") == 1;
        content = obj.optString("content");
        tips = obj.optString("tips");
        id = obj.optString("id");
        JSONObject itemJo = obj.optJSONObject("link");
        if (null != itemJo) {
            link = new ForumTopic();
            link.parse(itemJo);
        }
        // optLong gives 0 for a missing or non-numeric value.
        beforeStart = obj.optLong("before_start");
        beforeStartFormat = obj.optString("before_start_format");
        beforeStartTitle = obj.optString("before_start_title");
        beforeStartCountdownTitle = obj.optString("before_start_countdown_title");
        beforeStartCountdownFormat = obj.optString("before_start_countdown_format");
        beforeStartCountdown = obj.optLong("before_start_countdown");
        beforeStartText = obj.optString("before_start_text");
        String transparencyStr = obj.optString("transparency");
        // An absent or empty value keeps the 0.6 default, and "0.8" becomes 0.8f. Non-numeric text
        // makes Float.parseFloat throw NumberFormatException out of this method.
        if (!TextUtils.isEmpty(transparencyStr)) {
            transparency = Float.parseFloat(transparencyStr);
        }
        JSONObject closeBtnJa = obj.optJSONObject("close_button");
        // Built only when the object exists and its "show" is true; otherwise closeButton keeps
        // its previous value, which is null on a fresh instance.
        if ((null != closeBtnJa) && closeBtnJa.optBoolean("show")) {
            closeButton = new ActionInfo();
            closeButton.parse(closeBtnJa);
        }
    }
}
