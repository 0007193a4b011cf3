/*
 * Stand-in for the Tencent Cloud face-verify SDK (com.tencent.cloud.huiyansdkface), as far as the
 * operations SDK calls it: initAdvSdk takes the order (InputData) in a bundle and checks it, and
 * startWbFaceVerifySdk runs the face check. A camera and a face are not to be had here, so the
 * check ends with the host's answer (setHostAnswer, as a test or the start class gives it), and
 * with a "no camera" error while the host has given none.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private static WbFaceVerifyResult hostAnswer;
    private InputData input;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /** What the next face check ends with; null for the "no camera" error. */
    public static void setHostAnswer(WbFaceVerifyResult answer) {
        hostAnswer = answer;
    }

    public void initAdvSdk(Context context, Bundle data, FaceVerifyLoginListener listener) {
        input = data == null ? null : (InputData) data.getSerializable("inputData");
        if (input == null || TextUtils.isEmpty(input.faceId) || TextUtils.isEmpty(input.agreementNo)
                || TextUtils.isEmpty(input.openApiAppId) || TextUtils.isEmpty(input.openApiSign)
                || TextUtils.isEmpty(input.keyLicence)) {
            input = null;
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "11000",
                    "incomplete order", "faceId, agreementNo, appId, sign and licence are needed"));
        } else {
            listener.onLoginSuccess();
        }
    }

    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        if (input == null) {
            listener.onFinish(new WbFaceVerifyResult(false, "", "",
                    new WbFaceError("WBFaceErrorDomainParams", "11001", "not initialised", "initAdvSdk first")));
        } else if (hostAnswer != null) {
            listener.onFinish(hostAnswer);
        } else {
            listener.onFinish(new WbFaceVerifyResult(false, "", "",
                    new WbFaceError("WBFaceErrorDomainNativeProcess", "41002", "no camera", "this host has no camera")));
        }
        input = null;
    }

    public interface FaceVerifyLoginListener {
        void onLoginSuccess();

        void onLoginFailed(WbFaceError error);
    }

    public interface WbCloudFaceVerifyResultListener {
        void onFinish(WbFaceVerifyResult result);
    }

    public static class InputData implements Serializable {
        public final String faceId, agreementNo, openApiAppId, openApiAppVersion, openApiNonce,
                openApiUserId, openApiSign, keyLicence;
        public final FaceVerifyStatus.Mode verifyMode;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }
}
