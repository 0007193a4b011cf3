package cn.m4399.operate;

/**
 * Times one step of the carrier one-key login (pre-login, phone check, token exchange); when the
 * step succeeds it is reported with its duration through {@link StatReporter2}. A failed step is
 * reported with {@link ErrorReportBuilder} instead.
 */
public class StatBuilder {
    private final ParamMap<String, String> params = new ParamMap<>();
    /**
     * success measures the duration from this value, so start must be called first.
     */
    private long startTime;

    /**
     * The provider ("unicom", "cmcc", ...), its service or app id, and the key it runs with.
     */
    public StatBuilder service(String provider, String service, String key) {
        params.with("provider", provider).with("service", service).with("key", key);
        return this;
    }

    /**
     * Names the timed step, such as the pre-login, the phone check or the token exchange.
     */
    public StatBuilder action(String action) {
        params.put("action", action);
        return this;
    }

    public StatBuilder start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void success() {
        // The session id is read when the report is sent, not when the builder is made.
        StatReporter2.report(params
                .with("session", login.LoginManager.getInstance().getSessionId())
                .with("result", "success")
                .with("duration", String.valueOf(System.currentTimeMillis() - startTime)));
    }
}
