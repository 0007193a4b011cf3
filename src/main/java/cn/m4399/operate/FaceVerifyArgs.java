/*
 * Holds the parameters for a face-verify session and the server's verdict on that session. A
 * server response goes through isSuccess first, which records the response code, and then through
 * parse, which reads different fields based on that code. For code 200 the fields fill the SDK's
 * InputData, which buildBundle packs with display and recording options from FaceVerifyOptions.
 * toParams sends the same values back to the server under its own key names.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FaceVerifyArgs implements JsonResponse {

    public String faceId;
    public String agreementNo;
    public String appId;
    public String appVersion;
    public String nonce;
    public String userId;
    public String sign;
    public String keyLicence;
    public int code;
    public int success;

    /**
     * Each new instance copies the static defaultMode when it is built, so later changes to
     * defaultMode only affect instances created afterwards.
     */
    private FaceVerifyStatus.Mode verifyMode = defaultMode;

    public Bundle buildBundle(FaceVerifyOptions options) {
        Bundle bundle = new Bundle();
        // The SDK reads the session parameters from the serializable inputData entry; the other
        // entries are display and behaviour switches.
        bundle.putSerializable("inputData", toInputData());
        bundle.putString("WBFaceVerifyLanguage", options.language);

        /**
         * 关闭刷脸结果页面
         */
        bundle.putBoolean("showSuccessPage", false);
        bundle.putBoolean("showFailPage", false);

        /*
            传入主题色
         */
        bundle.putString("colorMode", options.color);

        /*
            传入是否录制视频 true-录制  false-不录制
         */
        bundle.putBoolean("videoUpload", options.recordVideo);
        /**
         * 传入是否播放声音引导
         */
        bundle.putBoolean("playVoice", options.playVoice);
        /*
           设置刷脸页面展示的提示文案
         */
        bundle.putString("customerLongTip",
                "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        /*
           传入对比方式：身份证对比(idCard)
         */
        bundle.putString("compareType", "idCard");
        /*
           关闭log
         */
        bundle.putBoolean("isEnableLog", false);

        return bundle;
    }

    /**
     * Public and mutable; it sets the starting mode of every later instance, while parse can still
     * override it per response.
     */
    public static FaceVerifyStatus.Mode defaultMode = FaceVerifyStatus.Mode.GRADE;

    /**
     * appVersion is not checked either, so only faceId, agreementNo, appId, userId, sign and
     * keyLicence must be non-empty.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(sign)
                // nonce can be empty.
                && !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(faceId, agreementNo, appId, appVersion, nonce, userId, sign,
                verifyMode, keyLicence);
    }

    /**
     * The fields go out under the openApi* names that parse reads, and the mode as its enum name,
     * so a round trip keeps the same keys; success is 0 until a 201 response has been parsed.
     */
    public ParamMap<String, String> toParams() {
        return new ParamMap<String, String>()
                .add("faceId", faceId)
                .add("agreementNo", agreementNo)
                .add("openApiAppId", appId)
                .add("openApiAppVersion", appVersion)
                .add("openApiNonce", nonce)
                .add("openApiUserId", userId)
                .add("openApiSign", sign)
                .add("verifyMode", String.valueOf(verifyMode))
                .add("keyLicence", keyLicence)
                .add("isSuccess", String.valueOf(success));
    }

    @Override
    public boolean isSuccess(int type, JSONObject json) {
        // The code is saved in a field because parse chooses its branch from it; isSuccess must
        // therefore run before parse on the same response.
        code = json.optInt("code");
        // A 201 response counts as success with no further checks on its body.
        if (code == 201) {
            return true;
        }
        if (code == 200) {
            // A 200 response must carry a non-empty result object with non-empty faceId and
            // agreementNo; any other code fails.
            JsonChecker checker = new JsonChecker()
                    .addNotEmptyCheck("result")
                    .addNotEmptyCheck("result", "faceId")
                    .addNotEmptyCheck("result", "agreementNo");
            return checker.check(json);
        }
        return false;
    }

    @Override
    public void parse(JSONObject json) {
        if (code == 200) {
            // The keys are read at the top level of the object passed in, not under result.
            faceId = json.optString("faceId");
            agreementNo = json.optString("agreementNo");
            appId = json.optString("openApiAppId");
            appVersion = json.optString("openApiAppVersion");
            nonce = json.optString("openApiNonce");
            userId = json.optString("openApiUserId");
            sign = json.optString("openApiSign");
            // A missing verifyMode gives GRADE; a name that is not a Mode constant makes valueOf
            // throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(json.optString("verifyMode", "GRADE"));
            keyLicence = json.optString("keyLicence");
        } else if (code == 201) {
            // Only success changes here; the session fields from an earlier 200 response are kept.
            success = json.optInt("isSuccess");
        }
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + appId + '\'' +
                ", openApiAppVersion='" + appVersion + '\'' +
                ", openApiNonce='" + nonce + '\'' +
                ", openApiUserId='" + userId + '\'' +
                ", openApiSign='" + sign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + success +
                '}';
    }
}
