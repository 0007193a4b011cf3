/*
 * Holds face verification settings with defaults: a language identifier, a colour name, and video
 * recording and voice playback both turned off.
 */
package cn.m4399.operate;

public class FaceVerifyOptions {

    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean recordVideo = false;
    public boolean playVoice = false;

    public FaceVerifyOptions() {

    }

    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + recordVideo +
                ", isPlayVoice=" + playVoice +
                '}';
    }
}
