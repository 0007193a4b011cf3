/*
 * Drives a click captcha. loadCaptcha fetches an image, a prompt text and an id from a URL the
 * caller gives, and verify sends the user's click points as a small JSON string with that id. Both
 * report back asynchronously through ClickCaptchaCallback. verify sends whatever id the last
 * successful load stored, so a load must come first.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {
    private final ClickCaptchaCallback view;
    /**
     * Null until a load returns code 100.
     */
    private String captchaId;

    ClickCaptchaPresenter(ClickCaptchaCallback callback) {
        this.view = callback;
    }

    /**
     * Builds the JSON by hand; the width and height are always 544 and 306, whatever points are
     * passed.
     */
    private String encodeAnswer(List<Pair<Integer, Integer>> clickPoints) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> pair : clickPoints) {
            sb.append("{\"x\":");
            sb.append(pair.first);
            sb.append(",\"y\":");
            sb.append(pair.second);
            sb.append("},");
        }
        // Each point leaves a trailing comma, so the last one is removed. With no points the index
        // is the end of the buffer and the replace removes nothing. Example: points (10,20) and
        // (30,40) give {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
        int index = clickPoints.isEmpty() ? sb.length() : sb.lastIndexOf(",");
        sb.replace(index, index + 1, "");
        sb.append("]}");
        return sb.toString();
    }

    void loadCaptcha(String url) {
        HttpRequestBuilder.get()
                .setUrl(url)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        // Code 100 means a new captcha; the prompt text is put into a localized
                        // format string before the view gets it.
                        if (response.getCode() == 100) {
                            JSONObject data = response.getData().getJson();
                            byte[] decodedString = Base64.decode(data.optString("img"),
                                    Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                                    decodedString.length);
                            // Stored before the view is notified, so a verify started from that
                            // callback uses this id.
                            captchaId = data.optString("captchaId");
                            String text = ResUtils.format(ResUtils.stringId("m4399_ope_verify_click_captcha_text"),
                                    data.optString("text"));
                            view.onCaptchaLoaded(decodedByte, text);
                        } else {
                            // load failed
                            view.onLoadFailed(response.getMessage());
                        }

                    }
                });
    }

    void verify(List<Pair<Integer, Integer>> clickPoints) {
        HttpRequestBuilder.get()
                .setUrl("https://gateway.example/captcha/click-check.html")
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaId)
                .addQueryParam("v", encodeAnswer(clickPoints))
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        if (response.getCode() == 100) {
                            // success
                            JSONObject data = response.getData().getJson();
                            // Same result keys as the slider check: the token, the captcha id and
                            // type "0".
                            view.onVerifySuccess(new VerifyResult()
                                    .put("v_token", data.optString("token"))
                                    .put("captcha_id", captchaId)
                                    .put("type", "0"));
                        } else {
                            // error
                            view.onVerifyFailed(response.getMessage());
                        }

                    }
                });
    }

    public interface ClickCaptchaCallback {
        void onCaptchaLoaded(Bitmap bitmap, String text);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);

        void onVerifySuccess(VerifyResult result);
    }
}
