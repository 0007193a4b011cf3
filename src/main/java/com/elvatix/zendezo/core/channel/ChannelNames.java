package com.elvatix.zendezo.core.channel;

/**
 * The channels (ad networks) the ad server names in an AdPosition, and their display names.
 */
public class ChannelNames {
    /**
     * These values must match the platformName the ad server sends.
     */
    public static final String TOUTIAO = "toutiao";
    public static final String TENCENT = "tencent";
    public static final String KUAISHOU = "kuaishou";
    public static final String BAIDU = "baidu";

    public static String getDisplayName(String platformName) {
        if (TOUTIAO.equals(platformName)) {
            return "Pangle";
        } else if (TENCENT.equals(platformName)) {
            return "Tencent GDT";
        } else if (KUAISHOU.equals(platformName)) {
            return "Kuaishou";
        } else if (BAIDU.equals(platformName)) {
            return "Baidu";
        }
        // Unknown names, null included, come back unchanged.
        return platformName;
    }
}
