/*
 * Holds the authentication settings parsed from a server JSON response, which is accepted only
 * with HTTP 200, a code of 200 and a non-empty result. parse maps the raw status, reads the texts
 * and buttons from the config object, and then derives dialogType, which DialogFactory uses to
 * choose the dialog class. Buttons are parsed into SimpleButton or ComplexButton, and a
 * ComplexButton may carry up to two Links that later select and drive the authentication steps.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Authentication config parsed from the server response.
 */
class AuthConfig implements JsonResponse {
    /**
     * Holds the mapped code, not the raw server value: 50, 54 or 51.
     */
    int status;
    String title;
    String content;
    String tips;
    /**
     * Set by parse to 1 to 4; DialogFactory turns any other value into the missing-config dialog.
     */
    int dialogType;
    SimpleButton closeButton;
    SimpleButton skipButton;
    ComplexButton otherLink;
    ComplexButton mainButton;

    /**
     * Raw 1 maps to 50, raw 2 maps to 54, and every other value, including a missing status read
     * as 0, maps to 51.
     */
    private int mapStatus(int status) {
        if (status == 1) {
            return 50;
        } else if (status == 2) {
            return 54;
        } else {
            return 51;
        }
    }

    /**
     * A null object yields a null button, so the button's field stays null and its view is hidden.
     */
    SimpleButton parseSimpleButton(JSONObject jsonObj) {
        if (jsonObj != null) {
            SimpleButton button = new SimpleButton();
            button.name = jsonObj.optString("name");
            button.func = jsonObj.optString("func");
            return button;
        }
        return null;
    }

    boolean hasSkipButton() {
        return null != skipButton;
    }

    /**
     * A button whose func is "close" returns before its url array is read, so it never has links;
     * otherwise only the first two entries of the array become firstLink and secondLink, and any
     * further entries are ignored.
     */
    ComplexButton parseButton(JSONObject jsonObj) {
        if (jsonObj != null) {
            ComplexButton button = new ComplexButton();

            button.name = jsonObj.optString("name");
            button.func = jsonObj.optString("func");

            if ("close".equals(button.func)) {
                return button;
            }

            JSONArray array = jsonObj.optJSONArray("url");
            if (null != array) {
                int numLinks = array.length();
                if (numLinks > 0) {
                    JSONObject obj = array.optJSONObject(0);
                    button.firstLink = new Link(obj.optString("type"), obj.optString("value"));
                }
                if (numLinks > 1) {
                    JSONObject obj = array.optJSONObject(1);
                    button.secondLink = new Link(obj.optString("type"), obj.optString("value"));
                }
            }
            return button;
        }
        return null;
    }

    @Override
    public boolean isSuccess(int realStatus, JSONObject jsonObj) {
        // status == 200
        return realStatus == 200 &&
                new JsonChecker()
                        .addValueCheck(200, "code")
                        .addNotEmptyCheck("result")
                        .check(jsonObj);
    }

    /**
     * status is mapped before dialogType is decided because type 1 depends on the mapped 54.
     * Without a config object, dialogType stays 4 and mainButton stays null.
     */
    @Override
    public void parse(JSONObject jsonObj) {
        status = mapStatus(jsonObj.optInt("status"));

        // Dialog types: 1 audit, 2 unary, 3 and, 4 or.
        dialogType = 4;

        JSONObject config = jsonObj.optJSONObject("config");
        if (null != config) {
            title = config.optString("title");
            content = config.optString("content");
            tips = config.optString("tips");

            skipButton = parseSimpleButton(config.optJSONObject("btn_skip"));
            otherLink = parseButton(config.optJSONObject("other_link"));
            closeButton = parseSimpleButton(config.optJSONObject("btn_x"));

            JSONArray buttons = config.optJSONArray("buttons");
            if (null != buttons) {
                mainButton = parseButton(buttons.optJSONObject(0));
            }

            // Later checks override earlier ones. For example, raw status 2 gives 54, and a close
            // main button gives type 1; a main button with two url entries gives 3 whatever the
            // status; a non-null otherLink gives 4 over both.
            dialogType = 2;
            if (mainButton != null) {
                if (status == 54) {
                    if (mainButton.isClose()) {
                        dialogType = 1;
                    } else {
                        dialogType = 4;
                    }
                }
                if (mainButton.hasSecondLink()) {
                    dialogType = 3;
                }
            }
            if (otherLink != null) {
                dialogType = 4;
            }
        }
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    static class SimpleButton {
        String name;
        String func;
    }

    static class ComplexButton extends SimpleButton {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return null != secondLink;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
}
