package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The type-5 guide popup: a progress notice shown for "last" seconds of play, after which the
 * popup keyed "next_popup" follows.
 */
public class PopupConfig {
    public String id;
    public String content;
    public long last;
    public String nextPopup;
    public float transparency = 0.6f;

    void parse(JSONObject json) {
        id = json.optString("id");
        content = json.optString("content");
        // Seconds of play; 0 when missing.
        last = json.optLong("last");
        nextPopup = json.optString("next_popup");
        // A missing "transparency" keeps 0.6.
        transparency = (float) json.optDouble("transparency", transparency);
    }
}
