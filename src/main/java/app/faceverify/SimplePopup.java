/*
 * A one-button popup parsed from JSON, with title, content, an onlyFirst flag and a close button.
 */
package app.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimplePopup {
    public String title;
    public String content;
    public boolean onlyFirst;
    public PopupButton button;
    public PopupButton closeButton;

    /**
     * json must not be null. Both buttons are always replaced with new objects, so after parse
     * they are non-null even when their JSON is missing.
     */
    public void parse(JSONObject json) {
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        closeButton = new PopupButton();
        JSONObject closeButtonJson = json.optJSONObject("close_btn");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }
        JSONArray buttons = json.optJSONArray("buttons");
        button = new PopupButton();
        if (buttons != null && buttons.length() > 0) {
            button.parse(buttons.optJSONObject(0));
        }
    }
}
