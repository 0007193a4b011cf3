package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The visitor-mode tip (a type-1 popup reached by key): a notice with a title above its content
 * and tips.
 */
public class FuncNotice extends NoticeConfig {
    public String title;

    /**
     * The buttons come from parseButtons; a missing "title" gives "", not null.
     */
    void parse(JSONObject json) {
        parseButtons(json);
        title = json.optString("title");
    }
}
