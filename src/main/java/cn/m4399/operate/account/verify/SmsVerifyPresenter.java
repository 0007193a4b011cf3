/*
 * Handles the network side of SMS verification for a VerifyView. sendSmsCode requests a code and
 * verifySmsCode checks it, each posting to its own endpoint and reporting the outcome through the
 * view interface. In both requests the phone is passed through PayApi.appendEncoded before it is
 * sent.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.ParamMap;
import result.Result;

import org.json.JSONObject;

class SmsVerifyPresenter {
    private final VerifyView view;

    SmsVerifyPresenter(VerifyView view) {
        this.view = view;
    }

    /**
     * Parameters come from buildRequestParams(aid), unlike verifySmsCode, which uses plain device
     * params. A 200 code leads to the captcha step through onCodeSent. Any other response shows
     * the server's "config" dialog, and a network error only shows a toast.
     */
    void sendSmsCode(final String phone, String aid) {
        HttpRequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/oauth-captcha.html")
                .addBodyParams(DeviceManager.getInstance().buildRequestParams(aid)
                        .with("phone", PayApi.appendEncoded("TiXOU", phone)))
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        if (response.code() == 200) {
                            view.onCodeSent();
                        } else {
                            if (!response.networkError()) {
                                view.showErrorDialog(response.data().json().optJSONObject("config"));
                            } else {
                                UiHelper.showToast(ResUtils.string("m4399_network_error_no_connection"));
                            }
                        }
                    }
                });
    }

    void verifySmsCode(final String code, final String phone) {
        // Loading is shown before the request and dismissed in the callback on both the success
        // and the error path.
        view.showLoading();

        ParamMap<String, String> params = DeviceManager.getInstance()
                .getDeviceParams()
                .with("phone", PayApi.appendEncoded("TiXOU", phone))
                .with("sms_code", code);

        HttpRequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/oauth-doPhoneValidate.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        if (response.code() == 200) {
                            // The result records the phone, the code, a fixed type "1" and the
                            // server message, which the view shows to the user.
                            view.onVerified(new VerifyResult()
                                    .put("phone", phone)
                                    .put("sms_code", code)
                                    .put("type", "1")
                                    .put("message", response.message()));
                        } else {
                            view.showError(response.message());
                        }
                        // Also runs after onVerified has dismissed loading; the view's isShowing
                        // check turns this second call into a no-op.
                        view.dismissLoading();
                    }
                });
    }

    /**
     * Lists the callbacks the presenter drives; every one except showLoading is invoked from a
     * request callback.
     */
    public interface VerifyView {
        void dismissLoading();

        void showLoading();

        void onCodeSent();

        void showError(String msg);

        void showErrorDialog(JSONObject config);

        void onVerified(VerifyResult result);
    }
}
