/*
 * A button parsed from JSON: its label, action func, popup id and order number.
 */
package app.faceverify;

import org.json.JSONObject;

public class PopupButton {
    public String popupId;
    public String func;
    public String orderNo;
    public String name;

    /**
     * A null object leaves all fields null. Otherwise each missing key becomes "".
     */
    void parse(JSONObject popupButton) {
        if (null == popupButton) {
            return;
        }
        name = popupButton.optString("name");
        func = popupButton.optString("func");
        popupId = popupButton.optString("popup_id", "");
        orderNo = popupButton.optString("order_no", "");
    }
}
