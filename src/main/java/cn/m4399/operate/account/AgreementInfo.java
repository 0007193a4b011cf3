/*
 * Holds the agreement dialog's texts and its two buttons' names and actions, filled from a JSON
 * response. It is accepted only when "code" is 200 and "result" is not empty.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;

import org.json.JSONObject;

/**
 * 用于解析协议内容的 bean
 */
class AgreementInfo implements JsonResponse {
    String title;
    String content;
    String tips;
    String readText;
    // 同意协议名称
    String okName;
    // 不同意协议名称
    String cancelName;

    // 不同意协议对应的动作
    String cancelFunc;
    // 同意协议对应的动作
    String okFunc;

    /**
     * A response without code 200, or with an empty "result", is treated as failed and not parsed.
     */
    @Override
    public boolean isSuccess(int httpCode, JSONObject originRes) {
        JsonChecker checker = new JsonChecker();
        return checker.addValueCheck(200, "code")
                .addNotEmptyCheck("result")
                .check(originRes);
    }

    @Override
    public void parse(JSONObject process) {
        this.title = process.optString("title");
        this.content = process.optString("content");
        this.tips = process.optString("tips");
        this.readText = process.optString("read");

        // If a button object is missing, its name and func stay null. AgreementDialog then gives
        // that button a null label.
        JSONObject obj = process.optJSONObject("btn_ok");
        this.okName = obj == null ? null : obj.optString("name");
        this.okFunc = obj == null ? null : obj.optString("func");

        obj = process.optJSONObject("btn_cancel");
        this.cancelName = obj == null ? null : obj.optString("name");
        this.cancelFunc = obj == null ? null : obj.optString("func");
    }
}
