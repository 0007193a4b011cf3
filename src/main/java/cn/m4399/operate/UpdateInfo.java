package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game box app's download and pages, from the init config's "game_box" object, which
 * GameCenterUpdater.initFromJson hands in. Missing keys give "":
 * <pre>
 * {"download_url": "", "latest_url": "", "default_url": "", "tool_url": "", "gift_url": "",
 *  "strategy_url": "", "coupon_url": "", "launch_url": "",
 *  "card": {"image_url": "", "text": ""},
 *  "primary_texts": {"title": "", "positive": "", "negative": "", "content": ""},
 *  "fallback_texts": {...the same keys}}
 * </pre>
 * The url fields are the web pages opened when the box app is not installed; the texts fill the
 * download dialog, primary for a download asked for on screen and fallback otherwise.
 */
public class UpdateInfo {
    public String downloadUrl = "", latestUrl = "", defaultUrl = "", toolUrl = "", giftUrl = "",
            strategyUrl = "", couponUrl = "", launchUrl = "";
    public String cardImageUrl = "", cardText = "";
    public final Download download = new Download();
    public final Texts primaryTexts = new Texts(), fallbackTexts = new Texts();

    public static class Download {
        /** The page the latest download was asked for from. */
        public String customUrl;
    }

    public static class Texts {
        public String title = "", positiveText = "", negativeText = "", content = "";

        void parse(JSONObject json) {
            if (json != null) {
                title = json.optString("title");
                positiveText = json.optString("positive");
                negativeText = json.optString("negative");
                content = json.optString("content");
            }
        }
    }

    public void parse(JSONObject json) {
        downloadUrl = json.optString("download_url");
        latestUrl = json.optString("latest_url", downloadUrl);
        defaultUrl = json.optString("default_url");
        toolUrl = json.optString("tool_url");
        giftUrl = json.optString("gift_url");
        strategyUrl = json.optString("strategy_url");
        couponUrl = json.optString("coupon_url");
        launchUrl = json.optString("launch_url");
        JSONObject card = json.optJSONObject("card");
        if (card != null) {
            cardImageUrl = card.optString("image_url");
            cardText = card.optString("text");
        }
        primaryTexts.parse(json.optJSONObject("primary_texts"));
        fallbackTexts.parse(json.optJSONObject("fallback_texts"));
    }
}
