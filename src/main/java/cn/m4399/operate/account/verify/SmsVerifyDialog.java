/*
 * Verifies a phone number by SMS code, acting as the view for SmsVerifyPresenter and as the
 * listener for a CaptchaDialog. The send button asks the presenter for a code, and a server
 * acceptance opens the captcha dialog. Its confirm starts a 60-second countdown that hides the
 * send button. The confirm button validates the inputs and has the presenter check the code; on
 * success the result goes to the callback and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.UiHelper;
import result.Result;
import ui.MessageDialog;
import app.ui.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener, CaptchaDialog.SmsVerifyListener, SmsVerifyPresenter.VerifyView {
    /**
     * Holds the caller's value, which is forwarded as the second argument of sendSmsCode rather
     * than filled into the input.
     */
    private final String phone;
    /**
     * Built once in the constructor and reused for every send; it reports back to this dialog
     * through onConfirm.
     */
    private final CaptchaDialog captchaDialog;
    private final ProgressDialog loadingDialog;
    private EditText phoneInput;
    private Button sendCodeButton;
    private Button confirmButton;
    private EditText codeInput;
    private TextView countdownText;
    private SmsVerifyPresenter presenter;
    /**
     * Counts 60 seconds in 1-second ticks, and each tick shows the remaining seconds truncated, so
     * 42700 ms shows 42. On finish the send button returns.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int template = ResUtils.string("m4399_ope_verify_sms_down_timer_text");
            String msg = ResUtils.format(template, millisUntilFinished / 1000);
            countdownText.setText(msg);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };
    private final TextWatcher phoneWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            // Confirm is enabled only when the phone has exactly 11 characters and a code is
            // present. The length filter caps the phone at 11, so 10 digits keeps the button
            // disabled.
            confirmButton.setEnabled(s.toString().length() == 11 && !codeInput.getText().toString().isEmpty());
        }
    };
    private final TextWatcher codeWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            // Checks the same two conditions from the code side, so editing either field
            // re-evaluates both.
            confirmButton.setEnabled(!s.toString().isEmpty() && phoneInput.getText().toString().length() == 11);
        }
    };

    public SmsVerifyDialog(Activity activity, String phone, ResultCallback5<VerifyResult> callback) {
        super(activity, new DialogBuilder().layout(ResUtils.layout("m4399_ope_verify_sms_fragment")), callback);
        setOwnerActivity(activity);

        loadingDialog = new ProgressDialog(activity, ResUtils.string("m4399_ope_loading"));
        captchaDialog = new CaptchaDialog(activity, phone);

        this.phone = phone;
    }

    private void showCaptchaDialog() {
        String phone = phoneInput.getText().toString();
        // Runs only after the server has accepted a send request. A number that is not exactly 11
        // characters stops here with a toast, and no captcha is shown.
        if (phone.length() != 11) {
            UiHelper.showToast(ResUtils.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        captchaDialog.show();
        captchaDialog.setPhone(phone);
    }

    private void submitCode() {
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        // The watchers already gate the button, but the checks are repeated here with separate
        // messages: phone length first, then an empty code.
        if (phone.length() != 11) {
            UiHelper.showToast(ResUtils.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        } else if (code.isEmpty()) {
            UiHelper.showToast(ResUtils.string("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        presenter.verifySmsCode(code, phone);
    }

    @Override
    public void dismissLoading() {
        // Both loading methods check isShowing, so an unmatched or repeated call is a no-op. This
        // covers onVerified and the presenter both dismissing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        countdownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.INVISIBLE);
        // Cancelling before start makes a repeated confirm restart the count from 60 seconds.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onCodeSent() {
        showCaptchaDialog();
    }

    @Override
    public void showError(String msg) {
        UiHelper.showToastText(msg);
    }

    @Override
    public void showErrorDialog(JSONObject config) {
        // A null config, as from a failed response with no "config" object, shows nothing.
        if (config == null) {
            return;
        }

        String button = "";
        JSONArray buttons = config.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first button's name is used; without a buttons array the label stays empty.
            button = buttons.optJSONObject(0).optString("name", "");
        }

        new MessageDialog(getOwnerActivity(), new DialogBuilder().positive(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The positive action finishes the owner activity as well as this dialog.
                getOwnerActivity().finish();
            }
        }), config.optString("content")).show();
    }

    @Override
    public void onVerified(VerifyResult result) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // The server message carried in the result is toasted before the callback. The later
        // dismiss fires the dismiss listener cleanup set in initView.
        UiHelper.showToastText(result.get("message"));

        callback.onResult(new Result<VerifyResult>(Result.OK, result));
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.id("m4399_sms_verify_code_btn")) {
            // The send button is not gated on length, so any entered text is sent. The
            // 11-character check happens only later, in showCaptchaDialog.
            presenter.sendSmsCode(phoneInput.getText().toString(), phone);
        } else if (id == ResUtils.id("m4399_ope_sms_verify_confirm_btn")) {
            submitCode();
        }
    }

    @Override
    protected void initView() {
        // Must run first, because it applies immersive styling and builds the navigation bar
        // before the fields below are bound.
        super.initView();

        phoneInput = findViewById(ResUtils.id("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(ResUtils.text(ResUtils.string("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResUtils.id("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.id("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.id("m4399_ope_sms_verify_confirm_btn"));
        countdownText = findViewById(ResUtils.id("m4399_sms_verify_down_timer_text"));

        presenter = new SmsVerifyPresenter(this);

        // Loads the tips text asynchronously; the text view is filled only if that request
        // succeeds.
        LabelLoader.load("sdk_captcha_sms", new ResultCallback5<String>() {
            @Override
            public void onResult(Result<String> result) {
                setText(ResUtils.id("m4399_ope_verify_sms_tips"), result.data());
            }
        });

        // Numeric input is capped at 11 characters for the phone and 6 for the code; the watchers
        // then require exactly 11 phone characters.
        InputFilter[] phoneFilters = {new InputFilter.LengthFilter(11)};
        phoneInput.setFilters(phoneFilters);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        InputFilter[] codeFilters = {new InputFilter.LengthFilter(6)};
        codeInput.setFilters(codeFilters);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(ResUtils.text(ResUtils.string("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);

        // On dismiss the listener stops the countdown, closes the captcha dialog, detaches both
        // watchers and hides loading.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                captchaDialog.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                dismissLoading();
            }
        });
    }
}
