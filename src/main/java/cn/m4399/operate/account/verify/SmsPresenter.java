/*
 * Sends the requests for the SMS flow. loadCaptcha posts device parameters built for the given
 * smsId, decodes the returned image captcha and keeps its id. sendSms posts the typed code, that
 * id and the encoded phone number. Both report to SmsCallback. Unlike the captcha presenters,
 * these endpoints signal success with code 200.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import org.json.JSONObject;

class SmsPresenter {

    private final SmsCallback view;
    /**
     * Set by a successful loadCaptcha and sent by sendSms, so each send uses the captcha loaded
     * last.
     */
    private String captchaId;

    SmsPresenter(SmsCallback callback) {
        this.view = callback;
    }

    void loadCaptcha(String smsId) {
        HttpRequestBuilder
                .post()
                .setUrl("https://gateway.example/openapiv2/oauth-captcha.html")
                .addBodyParams(
                        DeviceManager.getInstance()
                                .buildRequestParams(smsId))
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        // Code 200 is success here; any other code calls onCaptchaFailed with the
                        // result's message.
                        if (response.getCode() == 200) {
                            JSONObject data = response.getData().getJson();
                            // Stored before the view is notified, so a send started after the
                            // image appears carries this id.
                            captchaId = data.optString("captcha_id");
                            byte[] decodedString = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            view.onCaptchaLoaded(decodedByte);
                        } else {
                            view.onCaptchaFailed(response.getMessage());
                        }

                    }
                });

    }

    void sendSms(String code, String phone, String smsId) {
        // A null or empty code becomes "", so the body always has a captcha_code entry.
        code = (null == code || code.isEmpty()) ? "" : code;
        HttpRequestBuilder
                .post()
                .setUrl("https://gateway.example/openapiv2/oauth-smPhoneSms.html")
                .addBodyParams(DeviceManager.getInstance().buildRequestParams(smsId)
                        .with("captcha_id", captchaId)
                        .with("captcha_code", code)
                        .with("phone", PayApi.appendEncoded("TiXOU", phone))
                ).executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> response) {
                // This local hides the captcha code parameter of the same name.
                int code = response.getCode();
                if (code == 200) {
                    // success
                    view.onSmsSent();
                } else if (code == 10211) {
                    // phone number error
                    view.onPhoneError(ResUtils
                            .getString(ResUtils.stringId("m4399_ope_verify_sms_phone_number_err_text")));
                } else {
                    // send sms failed
                    view.onSmsFailed(response.getMessage());
                }

            }
        });
    }

    public interface SmsCallback {
        void onCaptchaLoaded(Bitmap captchaBitmap);

        void onSmsSent();

        void onPhoneError(String message);

        void onSmsFailed(String message);

        void onCaptchaFailed(String message);
    }
}
