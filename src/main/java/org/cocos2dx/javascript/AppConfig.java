package org.cocos2dx.javascript;

/** The game's ad settings: the ad position ids and the banner's design size. */
public class AppConfig {
    /** The game's key with the operations SDK. */
    public static String GameKey = "game_key";

    public static String BannerViewID = "banner";
    public static String FullVideoViewID = "full_video";
    public static String InterstitialID = "interstitial";
    public static String RewardVideoViewID = "reward_video";
    public static String NativeAdViewID = "native";

    /**
     * These fields are not final, so a value changed at runtime is what every later reader sees.
     */
    public static float ABannerWidth = 300;
    public static float ABannerHeight = 50;

    public static boolean VERTICAL = true;
}
