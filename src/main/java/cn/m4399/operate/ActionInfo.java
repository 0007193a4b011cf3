/*
 * Holds one action's name, func and popup id, read from a JSON object; a null object leaves every
 * field unchanged, and a missing popup_id becomes an empty string.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ActionInfo {
    public String name;
    public String func;
    public String popupId;

    void parse(JSONObject update) {
        if (update == null) {
            return;
        }

        name = update.optString("name");
        func = update.optString("func");
        popupId = update.optString("popup_id", "");
    }
}
