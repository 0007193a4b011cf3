/*
 * Builds the JSON description of the device and app that is sent to the server, and wraps it as
 * request params, either as plain "device" or, when enabled, as encrypted "env". App fields such
 * as game key, version, package and channel are always present. Screen, model, system and network
 * fields, plus the sm device id when non-empty, are added only once the "key_need_agree"
 * preference is stored as false. init must run first to load the channel, stored udid, device
 * model and game version, and InitFlow's task sets encrypted from the server's init config.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ConfigReader;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.TimedCache;
import cn.m4399.operate.ParamMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The device information provider.
 */
class DeviceProvider {
    /**
     * Defaults from BuildInfo; loadDeviceModel may replace both from a local file during init.
     */
    private String deviceModel = BuildInfo.MODEL;
    private String modelVersion = BuildInfo.VERSION;
    private String screenResolution;
    private String gameVersion = "";
    /**
     * Stays 0, with gameVersion left empty, until init fills them in; payloads built earlier carry
     * these defaults.
     */
    private long gameVersionCode = 0;
    private final NetworkTypeCache networkTypeCache = new NetworkTypeCache();
    /**
     * Built with 60000 for TimedCache; loadValue is what supplies a fresh network type from
     * BuildInfo.
     */
    static class NetworkTypeCache extends TimedCache<String> {
        public NetworkTypeCache() {
            super(60000);
        }
        @Override
        protected String loadValue() {
            return BuildInfo.getNetworkType();
        }
    }
    private String cachedPayload;
    final SmAntiFraudProvider smAntiFraudProvider = new SmAntiFraudProvider();
    private final ChannelResolver channelResolver = new ChannelResolver();
    /**
     * Two separate id sources: udidStore supplies the UDID field, getStoredUdid and saved remote
     * ids, while idStore supplies DEVICE_IDENTIFIER and getUdid.
     */
    private final UdidProvider2 udidStore = new UdidProvider2();
    private final UdidProvider idStore = new UdidProvider();
    private final EnvCrypto envCrypto = new EnvCrypto();
    /* Whether to send encrypted device information to server. */
    boolean encrypted;

    /**
     * Returns the stringer with its object still open, so callers must add any extra keys and call
     * endObject themselves, as buildUidPayload does with UID.
     */
    private JSONStringer buildPayload() throws JSONException {
        DeviceManager deviceManager = DeviceManager.getInstance();
        OperateConfig gameInfo = SessionManager.getInstance().getProvider();
        JSONStringer builder = new JSONStringer()
                .object()
                .key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(DeviceManager.getVersion())
                .key("GAME_KEY").value(gameInfo == null ? "" : gameInfo.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(AppContext.getContext().getPackageName())
                .key("RUNTIME").value(AppUtils.getHostAppName())
                .key("CANAL_IDENTIFIER").value(channelResolver.readSavedChannel())
                .key("UDID").value(udidStore.getUdid())
                .key("DEBUG").value(gameInfo == null ? "" : String.valueOf(gameInfo.isDebugEnabled()))
                .key("VIP_INFO").value(deviceManager.getUser() == null ? "" : deviceManager.getUser().vipInfo)
                .key("TEAM").value(
                        deviceManager.getInitState() == null || deviceManager.getInitState().team == null
                        ? ""
                        : deviceManager.getInitState().team.id);

        // SERVER_SERIAL is only written when the user has a non-empty server value; otherwise the
        // key is absent.
        String serial = deviceManager.getUser() == null ? "" : deviceManager.getUser().server;
        if (!TextUtils.isEmpty(serial)) {
            builder.key("SERVER_SERIAL").value(serial);
        }
        // Hold on to return the basic information without agreeing to the privacy agreement.
        if (SharedPrefs.getBoolean("key_need_agree", true)) return builder;

        // The preference defaults to true, so these fields stay out until it has been explicitly
        // saved as false.
        builder
                .key("SCREEN_RESOLUTION").value(getScreenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(modelVersion)
                .key("SYSTEM_VERSION").value(BuildInfo.VERSION)
                .key("GAME_BOX_VERSION").value(AppUtils.getGameBoxVersionName())
                .key("NETWORK_TYPE").value(networkTypeCache.getValue());

        // The ConfigReader entry can override the provider's id; the key is left out when the
        // resulting value is empty.
        String smDeviceId = ConfigReader.get("game_mock_sm_key", smAntiFraudProvider.getDeviceId());
        if (!TextUtils.isEmpty(smDeviceId)) {
            builder.key("DEVICE_IDENTIFIER_SM").value(smDeviceId);
        }

        return builder;
    }

    /**
     * When encrypted is set and encryption returns non-null, the params hold only "env". In every
     * other case, including a failed encryption, the payload goes as plain "device".
     */
    private ParamMap<String, String> buildEncryptedParams(String requestStr) {
        ParamMap<String, String> params = new ParamMap<>();
        if (encrypted) {
            String encrypt = envCrypto.encrypt(requestStr);
            if (encrypt != null) {
                params.put("env", encrypt);
                return params;
            }
        }
        params.put("device", requestStr);
        return params;
    }

    private String buildUidPayload(String uid) {
        try {
            // Adds UID last and closes the object; on a JSON error the caller gets "{}" instead of
            // a partial object.
            return buildPayload().key("UID").value(uid).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    private String getScreenResolution() {
        // Computed once as width*height, for example "1080*1920", and then reused, so later
        // changes in screen size are not reflected.
        if (screenResolution == null) {
            screenResolution = ResUtils.getScreenWidth() + "*" + ResUtils.getScreenHeight();
        }
        return screenResolution;
    }

    String getCanal() {
        return channelResolver.readSavedChannel();
    }

    ParamMap<String, String> buildRequestParams(String uid) {
        return buildEncryptedParams(buildUidPayload(uid));
    }

    ParamMap<String, String> getPayloadParams() {
        return buildEncryptedParams(getRequestPayload());
    }

    String getEncryptedUdid() {
        // Gives an empty string when encryption is off; otherwise it returns whatever encrypt
        // returns for the full payload.
        return encrypted ? envCrypto.encrypt(getRequestPayload()) : "";
    }

    void saveUdid(String udid) {
        udidStore.cacheRemoteUdid(udid);
    }

    /**
     * A closed object with no device ids or user data; InitFlow sends it in its first request,
     * before the server has said whether to encrypt.
     */
    String buildBasicInfo() {
        OperateConfig gameInfo = SessionManager.getInstance().getProvider();

        try {
            return new JSONStringer()
                    .object()
                    .key("SDK_VERSION").value(DeviceManager.getVersion())
                    .key("GAME_KEY").value(gameInfo == null ? "" : gameInfo.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(AppContext.getContext().getPackageName())
                    .key("RUNTIME").value(AppUtils.getHostAppName())
                    .key("CANAL_IDENTIFIER").value(channelResolver.readSavedChannel())
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    String getRequestPayload() {
        if (getGameInfo() != null
                && getGameInfo().isForCloud()
                && !TextUtils.isEmpty(cachedPayload)) {
            return cachedPayload;
        }
        UserModel user = DeviceManager.getInstance().getUser();
        // A missing uid becomes an empty UID value rather than a JSON null.
        String uid = user == null || user.uid == null ? "" : user.uid;
        return buildUidPayload(uid);
    }

    String getUdid() {
        return idStore.getUdid();
    }

    String getDeviceModel() {
        return deviceModel;
    }

    void init() {
        // The sm SDK is started here only when the agreement preference is stored as false;
        // resetDeviceCache on the manager can start it later.
        if (!SharedPrefs.getBoolean("key_need_agree", true)) {
            smAntiFraudProvider.initSmSdk();
        }
        channelResolver.resolve();
        // The stored udid is loaded before the payload is logged below.
        udidStore.loadUdid();
        loadDeviceModel();
        gameVersion = AppUtils.getSerialNumber();
        gameVersionCode = AppUtils.getSdkVersionCode();

        // Building this log line calls getUdid, so the DEVICE_IDENTIFIER is resolved, or generated
        // and saved, during init.
        Logger.verbose("DeviceProvider had init: %s", getRequestPayload());
    }

    OperateConfig getGameInfo() {
        return SessionManager.getInstance().getProvider();
    }

    // Overrides the device model and version from /mnt/sdcard/model.json if present.
    void loadDeviceModel() {
        if (!FileUtils.exists("/mnt/sdcard/model.json")) return;

        String info = FileUtils.read("/mnt/sdcard/model.json");
        if (TextUtils.isEmpty(info)) return;

        try {
            // Tabs and line breaks are stripped before parsing. A missing "model" keeps the
            // current model, but a missing "version" sets it to an empty string; a parse error
            // leaves both unchanged.
            JSONObject deviceInfo = new JSONObject(info.replaceAll("[\r\n\t]", ""));
            deviceModel = deviceInfo.optString("model", deviceModel);
            modelVersion = deviceInfo.optString("version", "");
        } catch (JSONException e) {
            Logger.verboseObject(e.getMessage());
        }
    }

    String getStoredUdid() {
        return udidStore.getUdid();
    }
}
