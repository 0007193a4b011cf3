/*
 * A popup with up to two buttons parsed from JSON. NarrativeDialog uses it for its title, body and
 * button labels.
 */
package app.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoButtonPopup {
    public boolean onlyFirst;
    public String title;
    public String content;
    public PopupButton firstButton = new PopupButton();
    public PopupButton secondButton = new PopupButton();

    /**
     * A null json leaves everything unchanged. Array entries 0 and 1 fill the first and second
     * buttons, and any later entries are ignored.
     */
    public void parse(JSONObject json) {
        if (null == json) {
            return;
        }
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                firstButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondButton.parse(buttons.optJSONObject(1));
            }
        }
    }
}
