package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game center app's download links and download-dialog texts, from the init config's
 * "game_box" object (GameCenterUpdater.initFromJson):
 * <pre>
 * {"download_url": "", "latest_url": "", "update_url": "", "default_url": "", "tool_url": "",
 *  "gift_url": "", "strategy_url": "", "coupon_url": "", "launch_url": "",
 *  "card": {"image_url": "", "text": ""},
 *  "dialog": {"title": "", "positive": "", "negative": "", "content": ""},
 *  "fallback_dialog": {"title": "", "positive": "", "negative": "", "content": ""}}
 * </pre>
 * Each page's link is the APK download to start from that page; a missing one is download_url.
 */
public class UpdateInfo {
    public String downloadUrl = "";
    public String latestUrl = "", defaultUrl = "", toolUrl = "", giftUrl = "", strategyUrl = "",
            couponUrl = "", launchUrl = "";
    /** The update link, also read as updateInfo. */
    public String updateUrl = "", updateInfo = "";
    public String cardImageUrl = "", cardText = "";
    /** The texts of the download dialog shown on the SDK's own pages, and of the other one. */
    public final Texts primaryTexts = new Texts(), fallbackTexts = new Texts();
    /** The link of the download that was asked for last. */
    public final Download download = new Download();

    public void parse(JSONObject json) {
        // Read first because every other link falls back to it; optString gives "" when the key is
        // missing.
        downloadUrl = json.optString("download_url");
        // The fallback applies only when the key is absent. A key present with "" keeps "".
        latestUrl = json.optString("latest_url", downloadUrl);
        // After parse, updateUrl and updateInfo always hold the same link.
        updateUrl = updateInfo = json.optString("update_url", downloadUrl);
        defaultUrl = json.optString("default_url", downloadUrl);
        toolUrl = json.optString("tool_url", downloadUrl);
        giftUrl = json.optString("gift_url", downloadUrl);
        strategyUrl = json.optString("strategy_url", downloadUrl);
        couponUrl = json.optString("coupon_url", downloadUrl);
        launchUrl = json.optString("launch_url", downloadUrl);
        JSONObject card = json.optJSONObject("card");
        // Without a card object, the card fields keep their earlier values.
        if (card != null) {
            cardImageUrl = card.optString("image_url");
            cardText = card.optString("text");
        }
        // A missing dialog object leaves those texts unchanged.
        primaryTexts.parse(json.optJSONObject("dialog"));
        fallbackTexts.parse(json.optJSONObject("fallback_dialog"));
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

    public static class Download {
        /**
         * Starts null, unlike the links above, which start as "".
         */
        public String customUrl;
    }
}
