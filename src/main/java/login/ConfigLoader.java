/*
 * Fetches the ClientConfig from the server and keeps the last one that parsed, so later lookups
 * can answer at once. getConfig and getCurrentConfig return the cached config when it is loaded
 * and otherwise start an asynchronous request. reset drops the cache and requests again with
 * reset=true. Each request reports failures through StatReporter2 before passing the result on.
 */
package login;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StatReporter2;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

class ConfigLoader {
    /**
     * Set only by a successful response whose config loaded; reset clears it.
     */
    private ClientConfig cachedConfig;
    /**
     * Built on first use and reused afterwards.
     */
    private String configUrl;

    /**
     * The caller's callback always gets the result exactly once. A successful response whose
     * config never parsed is rewritten as failure code 180 with the config-missing message, so
     * callers see isSuccess false.
     */
    private void requestConfig(final ResultCallback5<ClientConfig> callback, boolean reset) {
        HttpRequestBuilder.get()
                .setUrl(buildConfigUrl())
                .addQueryParam("reset", String.valueOf(reset))
                .executeAsyncTyped(ClientConfig.class, new ResultCallback5<ClientConfig>() {
                    @Override
                    public void onResult(Result<ClientConfig> result) {
                        Logger.verbose("****** 1.1.1 Init config callback: %s", result);
                        Logger.debugFormat("====== 1.1.1 Init config callback: %s", result.isSuccess());
                        if (result.isSuccess()) {
                            ClientConfig config = result.getData();
                            // isLoaded is false when parse could not decrypt or parse the config
                            // field.
                            if (config.isLoaded()) {
                                cachedConfig = config;
                            } else {
                                result = new Result<>(180,
                                        false, ResUtils.getStringId("m4399_login_error_config_miss"));
                                reportError(result);
                            }
                        } else {
                            reportError(result);
                        }
                        callback.onResult(result);
                    }
                });
    }

    private void reportError(Result<?> result) {
        StatReporter2.report(new ErrorReportBuilder()
                .action("get_config")
                .result(result)
                .build());
    }

    /**
     * The url captures the app key and secret when first built, so a later init with other values
     * keeps using the first ones. The sign is the digest of the key followed by the packageName
     * value, which here comes from AppUtils.getDeviceId().
     */
    private String buildConfigUrl() {
        if (configUrl == null) {
            final String key = LoginManager.getInstance().getAppKey();
            final String packageName = AppUtils.getDeviceId();

            final StringBuilder sb = new StringBuilder();
            sb.append(ServerUrls.getServerEnv())
                    .append("/onekey/sdk/android/v2.0/passport-config.html")
                    .append("?clientId=")
                    .append(key)
                    .append("&packageName=")
                    .append(packageName)
                    .append("&customer=")
                    .append(LoginManager.getInstance().getAppSecret())
                    .append("&sign=")
                    .append(ServerUrls.signParams(key, packageName));
            configUrl = sb.toString();
        }
        return configUrl;
    }

    /**
     * The new result is only logged. Until it arrives the cache is empty, so getConfig and
     * getCurrentConfig start their own requests.
     */
    void reset() {
        cachedConfig = null;
        requestConfig(new ResultCallback5<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.verbose("****** 6 reset client config: %s", cachedConfig);
            }
        }, true);
    }

    /**
     * A cache hit is answered at once on the calling thread with code 0; otherwise the answer
     * comes when the asynchronous request completes.
     */
    void getConfig(final ResultCallback5<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.isLoaded()) {
            Logger.verbose("1.1.2 ****** Use cached client config: %s", cachedConfig);
            Logger.debugObject("1.1.2 ====== Use cached client config");
            callback.onResult(new Result<>(0, true, "", cachedConfig));
        } else {
            requestConfig(callback, false);
        }
    }

    /**
     * Behaves like getConfig; only the log messages differ.
     */
    void getCurrentConfig(final ResultCallback5<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.isLoaded()) {
            Logger.verbose("****** 1.1.3 Use current client config: %s", cachedConfig);
            Logger.debugObject("====== 1.1.3 Use current client config");
            callback.onResult(new Result<>(0, true, "", cachedConfig));
        } else {
            requestConfig(callback, false);
        }
    }
}
