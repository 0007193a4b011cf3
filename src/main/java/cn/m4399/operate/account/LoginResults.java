/*
 * Static checks that sort a popup configuration result by its code, plus one session helper.
 * needsRetry, isSuccessCode, isAcceptedCode and isLockedCode each test fixed codes; hasPayload
 * checks for a push popup.
 */
package cn.m4399.operate.account;

import result.Result;
import cn.m4399.operate.PopupConfig2;

public class LoginResults {

    public static boolean needsRetry(Result<PopupConfig2> result) {
        // A successful result still needs a retry when its code is 401, 402 or 403.
        return !result.isSuccess()
                || result.getCode() == 401
                || result.getCode() == 402
                || result.getCode() == 403;
    }

    public static boolean isSuccessCode(Result<PopupConfig2> result) {
        return result.getCode() == 100 || result.getCode() == 200;
    }

    public static boolean isAcceptedCode(Result<PopupConfig2> result) {
        // Accepted codes are the success codes 100 and 200 plus 201 and 202.
        return result.getCode() == 100
                || result.getCode() == 200
                || result.getCode() == 201
                || result.getCode() == 202;
    }

    public static boolean isLockedCode(Result<PopupConfig2> result) {
        return result.getCode() == 203;
    }

    public static boolean hasPayload(Result<PopupConfig2> result) {
        // The result must carry data; a null getData() throws NullPointerException here.
        return result.getData().pushPopup != null;
    }

    public static void clearSession() {
        // Delegates entirely to LoginManager.bindPhoneThenFinish.
        LoginManager.getInstance().bindPhoneThenFinish();
    }
}
