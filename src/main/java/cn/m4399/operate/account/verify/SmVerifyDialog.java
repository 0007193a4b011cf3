/*
 * A web dialog that hosts a verification page and listens for its result through a JavaScript
 * interface. A passing result from the page goes to the callback as a success, and the dialog
 * closes without reporting a cancel. Any other close goes through dismiss, which reports code 3
 * with a cancelled message.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;
import result.Result;
import app.operate.ui.WebSupportDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends WebSupportDialog {

    protected final ResultCallback5<VerifyResult> callback;
    private final String abId;

    public SmVerifyDialog(Activity activity,
                          String url,
                          String abTest,
                          ResultCallback5<VerifyResult> callback) {
        super(activity, url, new BaseDialog.DialogBuilder().title(ResUtils.stringId("m4399_ope_verify_dialog_title")));

        abId = abTest;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Every dismiss through this override reports a cancel, so the success path calls the base
        // dismiss directly to avoid a second report.
        callback.onResult(new Result<VerifyResult>(3, false,
                ResUtils.stringId("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void initView() {
        super.initView();

        // SmJsInterface is the name that page script must use to call onError and onSuccess.
        addJavascriptInterface(new SmVerifyDialog.SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        /**
         * Called by page script on the WebView's own thread rather than the main thread.
         */
        @JavascriptInterface
        public void onError(String code, String message) {
            Logger.verbose("******> validate failed: %s, %s", code, message);
            UiHelper.showToastText(message);
        }

        @JavascriptInterface
        public void onSuccess(String data) {
            try {
                JSONObject obj = new JSONObject(data);
                // Only a passed result is reported; a failed one leaves the dialog open and calls
                // nothing.
                boolean pass = obj.optBoolean("pass");
                // Only a passed validation is reported
                if (pass) {
                    VerifyResult result = new VerifyResult()
                            .put("rid", obj.optString("rid"))
                            .put("pass", String.valueOf(obj.optBoolean("pass")))
                            .put("ab_id", abId)
                            .put("type", VERIFY_TYPE);
                    callback.onResult(new Result<VerifyResult>(Result.SUCCESS, result));
                    // Calls the base dismiss so the cancel report in this class's override is
                    // skipped.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                // Malformed JSON from the page shows a parse-error toast and leaves the dialog
                // open.
                e.printStackTrace();
                UiHelper.showToast(ResUtils.stringId("m4399_network_error_parse"));
            }
        }
    }
}
