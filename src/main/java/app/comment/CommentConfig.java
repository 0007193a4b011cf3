/*
 * Holds the comment-prompt settings parsed from the server response. These are the daily and total
 * counters, the countdown length, the dialog text, three button configs and two toast texts. parse
 * takes its counters and buttons from "auto" when that section exists, otherwise from "manual",
 * both through parseConfig. It then reads the toast texts from "comment". isSuccess accepts a
 * response only when its "code" is 200 and its "result" is not empty.
 */
package app.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/** 二次体验配置模型。*/
class CommentConfig implements JsonResponse, Serializable {
    /** 每日再次体验次数上限。 */
    int times;
    /** 不再提示次数上限。 */
    int totalTimes;
    /** 提示在游戏内运行的秒数。 */
    int cycle;

    /** 对话框内容文字。 */
    String content;
    /** 是否显示关闭按钮。 */
    boolean showCloseButton;

    /** 三个按钮配置：评论、不再提示、再次体验。 */
    ButtonConfig topButton = new ButtonConfig(), negativeButton = new ButtonConfig(),
            positiveButton = new ButtonConfig();

    /** 未评论的提示信息。 */
    String notCommentText;
    /** 评论成功的提示。 */
    String successText;

    @Override
    public boolean isSuccess(int jsonStatusCode, JSONObject jsonData) {
        // jsonStatusCode takes no part; the decision rests only on the two checks added to the
        // JSON body.
        return new JsonChecker()
                .addValueCheck(200, "code")
                .addNotEmptyCheck("result")
                .check(jsonData);
    }

    private void parseConfig(JSONObject config) {
        this.times = config.optInt("times");
        this.totalTimes = config.optInt("total_times");
        this.cycle = config.optInt("cycle");

        this.content = config.optString("content");
        // The close button is shown whenever "btn_x" is present as an object; nothing inside it is
        // read.
        this.showCloseButton = config.optJSONObject("btn_x") != null;

        JSONArray buttons = config.optJSONArray("buttons");
        // Fresh button objects are made on each parse, so a button missing from the array ends
        // with null name and func rather than keeping an earlier value. Example: a two-element
        // array leaves positiveButton.name null, and the dialog then hides that button.
        this.topButton = new ButtonConfig();
        this.negativeButton = new ButtonConfig();
        this.positiveButton = new ButtonConfig();
        if (buttons != null) {
            if (buttons.length() > 0) {
                // optJSONObject gives null for a non-object element, and ButtonConfig.parse
                // ignores null, so that button stays empty.
                this.topButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                this.negativeButton.parse(buttons.optJSONObject(1));
            }
            if (buttons.length() > 2) {
                this.positiveButton.parse(buttons.optJSONObject(2));
            }
        }
    }

    @Override
    public void parse(JSONObject config) {
        if (config == null) {
            return;
        }

        // The "auto" section takes precedence over "manual". If neither is present, the numeric
        // fields stay 0 and the buttons keep empty names.
        JSONObject autoConfig = config.optJSONObject("auto");
        JSONObject manualConfig = config.optJSONObject("manual");
        if (autoConfig != null) {
            parseConfig(autoConfig);
        } else if (manualConfig != null) {
            parseConfig(manualConfig);
        }

        // Without a "comment" object both texts stay null; the dialog later shows them as toasts.
        JSONObject commentConfig = config.optJSONObject("comment");
        if (commentConfig != null) {
            this.notCommentText = commentConfig.optString("not_comment");
            this.successText = commentConfig.optString("comment_success");
        }
    }

    /**
     * The display name (may contain HTML) and func string of one button; both stay null until
     * parse receives an object.
     */
    static class ButtonConfig implements Serializable {
        String name, func;

        private void parse(JSONObject config) {
            if (config == null) {
                return;
            }

            this.name = config.optString("name");
            this.func = config.optString("func");
        }
    }
}
