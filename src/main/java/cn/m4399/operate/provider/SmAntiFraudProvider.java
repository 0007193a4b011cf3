package cn.m4399.operate.provider;

import com.ishumei.smantifraud.SmAntiFraud;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SessionManager;

/**
 * Starts the anti-fraud SDK (once the privacy agreement is accepted, and only when the game's
 * config enables it) and gives its device id, which the payload sends as DEVICE_IDENTIFIER_SM.
 */
class SmAntiFraudProvider {
    private boolean started;

    void initSmSdk() {
        OperateConfig config = SessionManager.getInstance().getProvider();
        // The started flag keeps create from running twice. When the config is missing or the SDK
        // is disabled, a later call can still start it.
        if (!started && config != null && config.isSmEnable()) {
            SmAntiFraud.create(AppContext.getContext());
            started = true;
        }
    }

    /**
     * Empty until the SDK was started.
     */
    String getDeviceId() {
        return started ? SmAntiFraud.getDeviceId() : "";
    }
}
