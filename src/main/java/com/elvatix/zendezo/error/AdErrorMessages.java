/*
 * Builds the text of ad failures from the ad type, an optional code and a message, plus the
 * cooling and missing SDK texts.
 */
package com.elvatix.zendezo.error;

/**
 * The failure messages that the ad listeners receive.
 */
public class AdErrorMessages {
    public static String format(String adType, String msg) {
        return adType + " error: " + msg;
    }

    /**
     * Example: "Banner", 40001, "no fill" gives "Banner error 40001: no fill".
     */
    public static String format(String adType, int code, String msg) {
        return adType + " error " + code + ": " + msg;
    }

    public static String coolingMessage(int coolingTime) {
        return "Ad request is cooling down, try again after " + coolingTime + "s";
    }

    public static String classMissingMessage(String className) {
        return "channel SDK class " + className + " not found";
    }
}
