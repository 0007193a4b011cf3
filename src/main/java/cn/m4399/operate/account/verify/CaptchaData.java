/*
 * Holds one slider captcha parsed from a JSON response: a success test on code 100, then a parser
 * that decodes two Base64 images and reads the captcha id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.JsonResponse;

import org.json.JSONObject;

class CaptchaData implements JsonResponse {
    Bitmap backgroundImage;
    Bitmap sliderImage;
    String captchaId;

    @Override
    public boolean isSuccess(int i, JSONObject jsonObject) {
        return jsonObject.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        byte[] decodedString = Base64.decode(jsonObject.optString("img"), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // Only the top third of the decoded "img" image becomes the slider piece; for example a
        // 60×180 image gives a 60×60 slider, and integer division drops any remainder rows.
        sliderImage = Bitmap.createBitmap(decodedByte, 0, 0, decodedByte.getWidth(),
                decodedByte.getHeight() / 3);

        byte[] decodedBackground = Base64.decode(jsonObject.optString("img2"), Base64.DEFAULT);
        backgroundImage = BitmapFactory.decodeByteArray(decodedBackground, 0, decodedBackground.length);
        captchaId = jsonObject.optString("captchaId");
    }
}
