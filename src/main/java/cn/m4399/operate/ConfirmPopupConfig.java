/*
 * A JsonResponse that first vets a reply, then reads the popup's texts from a JSON object. The two
 * buttons are fixed objects whose text parse overwrites, so a Button taken from a getter stays the
 * same object across parses.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The label that confirms a minor's real-name submission (key sdk_smrz_window_ok): its title,
 * content, and confirm and cancel buttons.
 */
public class ConfirmPopupConfig implements JsonResponse {
    private String title;
    private String content;
    private final Button confirmButton = new Button();
    private final Button cancelButton = new Button();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // All three must hold: HTTP status 200, a body code of 200 and a "result" object. A
        // missing body code reads as 0 and fails.
        return code == 200 && json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        confirmButton.text = optName(json.optJSONObject("btn_ok"));
        cancelButton.text = optName(json.optJSONObject("btn_cancel"));
    }

    /**
     * A missing button object gives null text, while a present one without "name" gives an empty
     * string.
     */
    private static String optName(JSONObject button) {
        return button == null ? null : button.optString("name");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public static class Button {
        private String text;

        public String getText() {
            return text;
        }
    }
}
