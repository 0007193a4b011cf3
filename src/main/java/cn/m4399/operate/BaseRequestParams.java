/*
 * Holds the common parameter values of outgoing requests, for subclasses and for the Signer base.
 * Fields start as empty strings or fixed defaults ("0", "1.0", "001"). Most setters turn null into
 * "" through nonEmpty, so those fields are never null. The three URL setters also URL-encode the
 * value as it comes in, so those fields hold the encoded form. The channel value doubles as the
 * signing secret.
 */
package cn.m4399.operate;

import java.net.URLEncoder;

/**
 * 各种请求链接的参数基类
 */
public abstract class BaseRequestParams extends Signer {
    // APP_ID
    protected String appId = "";
    // APP_KEY
    protected String appKey = "";
    // 渠道ID
    protected String channel = "";
    // 设备机型品牌
    protected String brand = "";
    // 设备唯一编号
    protected String deviceId = "";
    // 用户id
    protected String userId = "";
    /* 回调地址 */
    protected String callbackUrl = "";
    /* 重定向url */
    protected String redirectUrl = "";
    /* 返回的界面地址 */
    protected String returnUrl = "";
    // 版本号
    protected String versionCode = "0";
    // SDK版本号
    protected String sdkVersion = "1.0";
    // 当前应用包名
    protected String packageName = "";
    // 手机设备的型号
    protected String model = "";
    /* 操作系统版本 */
    protected String osVersion = "";
    // 平台号
    protected String platform = "";
    // IMEI号
    protected String imei = "";
    // 运营商标识
    protected String carrier = "";
    // 网络类型
    protected String networkType = "";
    // 屏幕尺寸
    protected String screenSize = "";
    // 语言类型
    protected String language = "";
    // 协议版本号
    protected String protocolVersion = "001";
    // 签名
    protected String signature = "";

    protected String nonce = "";
    protected String extra = "";

    /**
     * 签名所需要用到的密钥
     */
    @Override
    public String getSecret() {
        // The secret is the channel value, so it stays "" until setChannel runs, and changing the
        // channel changes the key used for signing.
        return channel;
    }

    public void setAppId(String appId) {
        this.appId = nonEmpty(appId);
    }

    public void setAppKey(String appKey) {
        this.appKey = nonEmpty(appKey);
    }

    public void setChannel(String channel) {
        this.channel = nonEmpty(channel);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = nonEmpty(deviceId);
    }

    public void setUserId(String userId) {
        this.userId = nonEmpty(userId);
    }

    public void setCallbackUrl(String callbackUrl) {
        // Encoding happens at set time, so the field keeps the encoded text, e.g. "a b/c" becomes
        // "a+b%2Fc". The same applies to the redirect and return URL setters.
        this.callbackUrl = URLEncoder.encode(nonEmpty(callbackUrl));
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = URLEncoder.encode(nonEmpty(redirectUrl));
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = URLEncoder.encode(nonEmpty(returnUrl));
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = nonEmpty(versionCode);
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = nonEmpty(sdkVersion);
    }

    public void setModel(String model) {
        this.model = nonEmpty(model);
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = nonEmpty(osVersion);
    }

    public void setImei(String imei) {
        this.imei = nonEmpty(imei);
    }

    public void setCarrier(String carrier) {
        this.carrier = nonEmpty(carrier);
    }

    public void setNetworkType(String networkType) {
        this.networkType = nonEmpty(networkType);
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = nonEmpty(screenSize);
    }

    public void setLanguage(String language) {
        this.language = nonEmpty(language);
    }

    /**
     * Unlike most setters, this one stores the value as given, so passing null leaves the field
     * null; setExtra behaves the same way.
     */
    public void setNonce(final String nonce) {
        this.nonce = nonce;
    }

    /**
     * Only null is replaced; an empty or any other string is returned unchanged.
     */
    protected final String nonEmpty(String str) {
        return str == null ? "" : str;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
