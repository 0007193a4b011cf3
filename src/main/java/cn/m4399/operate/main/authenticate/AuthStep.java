/*
 * Holds the handlers that run one authentication step from a Link: a web page for phone binding,
 * or the real-name ID-card screen. createStep picks the handler from the link type, and perform
 * opens the UI with the link value as its URL. It reports back through an AuthCallback with 50 for
 * a pass, 54 for auditing and 55 for cancel, or another code for other outcomes. Each handler has
 * a running flag that ignores a second perform until the first one ends.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import app.operate.ui.WebSupportDialog;
import app.ui.BaseDialog;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;
import result.Result;

/**
 * Steps used to finish the authentication flow.
 */
public class AuthStep {
    /**
     * Only "phone" and "idcard" are known; any other type returns null, which the dialog turns
     * into error 57.
     */
    static StepHandler createStep(AuthConfig.Link link) {
        if (link.type.equals("phone")) {
            return new StPhone();
        } else if (link.type.equals("idcard")) {
            return new IdCardStep();
        }
        return null;
    }

    /**
     * running is reset in the web dialog's dismiss, so the same handler can be performed again
     * after its page closes.
     */
    static class StPhone implements StepHandler {
        boolean running;

        @Override
        public void perform(Activity activity, String url, final AuthCallback callback) {
            if (running) {
                Logger.errorAlways("///===///=== StPhone already start, ignore this time...");
                return;
            }

            running = true;

            new WebSupportDialog(activity, url, 2, new BaseDialog.DialogBuilder()) {
                // Defaults to 55 with an empty message, so closing the page without a JS callback
                // reports a cancel.
                int resultCode = 55;
                String message = "";

                @Override
                protected void setupViews() {
                    super.setupViews();

                    // The page calls back through the JavaScript object named bindPhoneCallback.
                    webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
                    // The result is delivered once, when the dialog is dismissed, using whatever
                    // the JS interface last stored.
                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            callback.onResult(resultCode, message);
                        }
                    });
                }

                @Override
                public void dismiss() {
                    super.dismiss();

                    running = false;
                }

                @Keep
                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int code, String msg) {
                        Logger.verbose("///=== Authentication after phone: %d, %s", code, msg);
                        // Code 1 leaves the page open with nothing changed. Code 2 stores 50 and
                        // marks the phone bound, and -2 stores 55. Any other code keeps the stored
                        // code, for example 55 on a first call, but still takes its message and
                        // closes the page.
                        switch (code) {
                            case 1:
                                return;
                            case 2:
                                resultCode = 50;
                                // Update the bound state after phone binding success.
                                DeviceManager.getInstance().getUser().phoneBound = 2;
                                break;
                            case -2:
                                resultCode = 55;
                                break;
                            default:
                                break;
                        }
                        message = msg;
                        dismiss();
                    }
                }
            }.show();
        }
    }

    static class IdCardStep implements StepHandler {
        private boolean running;

        @Override
        public void perform(Activity activity, String url, final AuthCallback callback) {
            // A user whose validateState is already 1 passes with 50 without opening any screen,
            // and running is not set.
            if (DeviceManager.getInstance().getUser().validateState == 1) {
                callback.onResult(50,
                        ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (running) {
                Logger.errorAlways("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            running = true;
            BindIdCardFragment.openBindIdCardWithNav(activity, true,
                    SessionManager.getInstance().getProvider().getOrientation(),
                    ResUtils.getString(ResUtils.stringId("m4399_ope_auth_real_name_title")), url,
                    false, new ResultCallback5<Void>() {
                        // Defaults used only if updateResult is not reached.
                        private int resultCode = 51;
                        private String message = "";

                        private void updateResult() {
                            int state = DeviceManager.getInstance().getUser().validateState;
                            Logger.verbose("***///=== map real name state: %d", state);
                            // validateState 1 gives 50 and 0 gives 51, both of which show the
                            // dialog's toast. 2 gives 57, and any other value gives 54, which ends
                            // the round as auditing.
                            switch (state) {
                                case 1:
                                    resultCode = 50;
                                    message = ResUtils
                                            .getString(ResUtils.stringId("m4399_ope_auth_logic_passed"));
                                    break;
                                case 0:
                                    resultCode = 51;
                                    message = ResUtils
                                            .getString(ResUtils.stringId("m4399_ope_auth_logic_rejected"));
                                    break;
                                case 2:
                                    resultCode = 57;
                                    message = ResUtils
                                            .getString(ResUtils.stringId("m4399_ope_auth_logic_rejected"));
                                    break;
                                default:
                                    resultCode = 54;
                                    message = ResUtils
                                            .getString(ResUtils.stringId("m4399_ope_auth_logic_auditing"));
                                    break;
                            }
                        }

                        @Override
                        public void onResult(Result<Void> result) {
                            Logger.verbose("///===/// Authentication after real name: %s", result);
                            if (result.isSuccess()) {
                                updateResult();
                                callback.onResult(resultCode, message);
                            } else if (!result.isCancelled()) {
                                callback.onResult(result.getCode(), result.getMessage());
                            } else {
                                callback.onResult(55,
                                        ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_cancel")));
                            }
                            running = false;
                        }
                    });
        }
    }

    /**
     * A single authentication step.
     */
    interface StepHandler {
        /**
         * Implementations report the outcome through the callback, possibly later than perform
         * returns.
         */
        void perform(Activity activity, String url, AuthCallback callback);
    }
}
