/*
 * Drives a slider captcha. loadCaptcha fetches a puzzle from a URL the caller gives and keeps the
 * parsed CaptchaData. verify then sends the slider position, AES/CBC-encrypted and Base64-encoded,
 * with that captcha's id. Both report back asynchronously through BlockCaptchaCallback, which a
 * dialog implements. verify reads captchaData, so it needs a successful loadCaptcha first, and
 * each later load replaces the id that verify sends.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.ResultCallback5;
import result.Result;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockCaptchaPresenter {

    private final BlockCaptchaCallback view;
    /**
     * Set only when a load succeeds; verify and its success callback both read captchaId from
     * here.
     */
    private CaptchaData captchaData;

    BlockCaptchaPresenter(BlockCaptchaCallback callback) {
        this.view = callback;
    }

    private String encrypt(String plainText) {
        String key = "df0a5f98c337de97";
        String iv = "79c83220d9974edf";
        byte[] cipherMsg = plainText.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes("utf-8"));
            // The AES key is the MD5 digest of the key string, which gives 16 bytes and so
            // AES-128.
            byte[] secretKey = md.digest();

            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher;

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            cipherMsg = cipher.doFinal(plainText.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT breaks long output into lines, so verify strips the newlines before using
        // the value as a query parameter.
        return Base64.encodeToString(cipherMsg, Base64.DEFAULT);
    }

    void verify(int percent) {
        // Locale.US keeps the digits ASCII; for example a percent of 42 becomes {"x":42} before it
        // is encrypted.
        String value = encrypt(String.format(Locale.US, "{\"x\":%d}", percent)).replace("\n", "");

        HttpRequestBuilder.get()
                .setUrl("https://gateway.example/captcha/jigsaw-check.html")
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaData.captchaId)
                .addQueryParam("v", value)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> response) {
                        // Only code 100 counts as a pass; any other code sends the result's
                        // message to onVerifyFailed.
                        if (response.getCode() == 100) {
                            // success
                            JSONObject data = response.getData().getJson();
                            // The result carries the server token, the captcha id and type "0",
                            // which the dialog hands on to its callback.
                            view.onVerifySuccess(new VerifyResult()
                                    .put("v_token", data.optString("token"))
                                    .put("captcha_id", captchaData.captchaId)
                                    .put("type", "0"));
                        } else {
                            // error
                            view.onVerifyFailed(response.getMessage());
                        }

                    }
                });
    }

    void loadCaptcha(String url) {
        HttpRequestBuilder.get()
                .setUrl(url)
                .executeAsyncTyped(CaptchaData.class, new ResultCallback5<CaptchaData>() {
                    @Override
                    public void onResult(Result<CaptchaData> response) {
                        if (response.isSuccess()) {
                            // Stored before the view is told, so a verify started from that
                            // callback already sees the new id.
                            captchaData = response.getData();
                            view.onCaptchaLoaded(captchaData);
                        } else {
                            view.onLoadFailed(response.getMessage());
                        }

                    }
                });
    }

    public interface BlockCaptchaCallback {
        void onLoadFailed(String message);

        void onVerifyFailed(String message);

        void onVerifySuccess(VerifyResult result);

        void onCaptchaLoaded(CaptchaData captchaData);

    }
}
