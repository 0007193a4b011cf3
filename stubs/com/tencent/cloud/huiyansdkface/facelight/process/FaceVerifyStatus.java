/*
 * Stand-in for the Tencent Cloud face-verify SDK (com.tencent.cloud.huiyansdkface), as far as the
 * operations SDK calls it: the verify mode that the server names for a face check.
 */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
