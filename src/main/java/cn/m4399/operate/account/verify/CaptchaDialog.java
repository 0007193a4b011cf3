/*
 * Dialog that asks the user to type the characters from an image captcha before an SMS is sent.
 * show clears the input and loads a fresh image through SmsPresenter. Confirm sends the typed code
 * with the phone from setPhone and the mobile value from the constructor. Results come back
 * through the SmsCallback methods, which switch views and report to an optional SmsVerifyListener.
 * Tapping the picture or the loading text loads a new captcha.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;

public class CaptchaDialog extends BaseDialog implements View.OnClickListener, SmsPresenter.SmsCallback {
    private EditText editText;
    private ImageView picView;
    private TextView loadingText;
    private Button confirmButton;
    private View confirmLoading;

    /**
     * Passed as the smsId both when loading the captcha and when sending the SMS.
     */
    private final String mobile;
    /**
     * Set through setPhone; it stays null if that is never called and is passed to sendSms as it
     * is.
     */
    private String phone;
    private SmsPresenter presenter;

    private SmsVerifyListener listener;

    public CaptchaDialog(Activity activity, String mobile) {
        super(activity, new BaseDialog.DialogBuilder()
                .theme(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                .layout(ResUtils.layoutId("m4399_ope_verify_sms_dialog")));

        this.mobile = mobile;
    }

    @Override
    public void show() {
        super.show();

        editText.setText("");
        // Each show asks for a new captcha, because the presenter sends the id of the last image
        // it loaded.
        refreshCaptcha();
    }

    @Override
    protected void initView() {
        editText = (EditText) findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_editor"));
        editText.setImeActionLabel(ResUtils.getString(ResUtils.stringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        picView = (ImageView) findViewById(ResUtils.id("m4399_ope_sms_verify_pic_view"));
        loadingText = (TextView) findViewById(ResUtils.id("m4399_ope_sms_verify_loading_view"));
        confirmButton = (Button) findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_confirm_loading"));

        // Built here because the presenter reports back to this dialog through SmsCallback.
        presenter = new SmsPresenter(this);

        setClickListener(ResUtils.id("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        picView.setOnClickListener(this);
        // Both the picture and the loading text reload on a tap; showLoading disables the text, so
        // it ignores taps while a load is running.
        loadingText.setOnClickListener(this);
    }

    @Override
    protected void setupWindow() {
        // Intentionally does nothing
    }

    private void showPicture() {
        picView.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }

    private void showLoading() {
        picView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setEnabled(false);
        loadingText.setText(ResUtils
                .getString(ResUtils.stringId("m4399_ope_loading")));
    }

    private void showLoadError() {
        picView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Enabled again so that a tap on the error text retries the load.
        loadingText.setEnabled(true);
        loadingText.setText(ResUtils.stringId("m4399_ope_verify_loading_fail_text"));
    }


    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void refreshCaptcha() {
        presenter.loadCaptcha(mobile);

        // The load runs asynchronously, so the loading view appears at once; the callback later
        // swaps in the picture or the error text.
        showLoading();
    }


    public void setListener(SmsVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.id("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // Swapping the button for the progress view stops a second tap while the request runs.
            showConfirmLoading();
            // The typed code goes out with the id of the captcha the presenter loaded last.
            presenter.sendSms(editText.getText().toString(), phone, mobile);
        } else if (id == ResUtils.id("m4399_ope_sms_verify_dialog_cancel_btn")) {
            dismiss();
            if (null != listener) {
                listener.onCancel();
            }
        } else if (id == ResUtils.id("m4399_ope_sms_verify_pic_view")
                || id == ResUtils.id("m4399_ope_sms_verify_loading_view")) {
            refreshCaptcha();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void onPhoneError(String message) {
        UiHelper.showToastText(message);

        // The button is restored before dismiss, because show does not reset it and the next show
        // would still display the progress view.
        showConfirmButton();
        dismiss();
    }

    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (null != listener) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public void onSmsFailed(String message) {
        showConfirmButton();
        // A failed send loads a new captcha and clears the input, because the old answer belongs
        // to the old image.
        refreshCaptcha();
        editText.setText("");

        // An empty message shows no toast.
        if (!message.isEmpty()) {
            UiHelper.showToastText(message);
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap) {
        showPicture();
        picView.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaFailed(String msg) {
        showLoadError();
    }

    public interface SmsVerifyListener {
        void onCancel();

        void onConfirm();
    }
}
