package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The buttons of a server-defined dialog, from its "buttons" array: the first is the positive one,
 * the second the negative one. A button the server leaves out keeps null text and action.
 */
public class DialogButtons {
    private final ActionInfo positive = new ActionInfo();
    private final ActionInfo negative = new ActionInfo();

    void parseButtons(JSONObject obj) {
        JSONArray buttons = obj.optJSONArray("buttons");
        // Without a "buttons" array, both buttons keep whatever they held before.
        if (buttons != null) {
            // An index past the array's end, or an entry that isn't an object, reaches parse as
            // null.
            positive.parse(buttons.optJSONObject(0));
            negative.parse(buttons.optJSONObject(1));
        }
    }

    public CharSequence positiveText() {
        return positive.name;
    }

    public CharSequence negativeText() {
        return negative.name;
    }

    public ActionInfo getPositiveAction() {
        return positive;
    }

    public ActionInfo getNegativeAction() {
        return negative;
    }
}
