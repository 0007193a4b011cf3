/*
 * Holds one verification instruction parsed from a server JSON object, and converts its type to
 * the dialog codes that VerifyDialogFactory switches on.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {
    protected int type;
    protected String url;
    protected String abId;
    protected String message;
    protected String content;
    protected String buttonName;
    protected String buttonFunc;

    public void parse(JSONObject verifyJson, String message) {
        this.message = message;
        this.url = verifyJson.optString("url");
        this.abId = verifyJson.optString("ab_id");

        // Only the first button is read. Without config or buttons, the content and button fields
        // keep their earlier values, which are null on a new instance.
        JSONObject config = verifyJson.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null && buttons.length() > 0) {
                buttonName = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }

        // Map the server's type to the dialog type used by VerifyDialogFactory
        int type = verifyJson.optInt("type");
        // The mapping: 0 becomes 3 for URLs containing click-get.html and 2 otherwise, 2 becomes
        // 4, 3 becomes 5, and anything else becomes 1. A missing type reads as 0 and a missing url
        // as "", so an empty JSON object maps to 2.
        switch (type) {
            case 0:
                if (this.url.contains("click-get.html")) {
                    this.type = 3;
                } else {
                    this.type = 2;
                }
                break;
            case 2:
                this.type = 4;
                break;
            case 3:
                this.type = 5;
                break;
            default:
                this.type = 1;
                break;
        }
    }

    @Override
    public String toString() {
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + url + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
