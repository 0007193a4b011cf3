package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import result.Result;

/**
 * Builds the report of a failed step of the carrier one-key login, for {@link StatReporter2}: the
 * action, the provider it ran with, and a JSON detail (the failed result, the carrier's answer).
 */
public class ErrorReportBuilder {
    private final ParamMap<String, String> params = new ParamMap<>();
    private final JSONObject detail = new JSONObject();

    public ErrorReportBuilder action(String action) {
        params.put("action", action);
        return this;
    }

    /**
     * A value JSONObject rejects, such as a NaN or infinite double, is logged and skipped, and the
     * chain goes on.
     */
    public ErrorReportBuilder put(String key, Object value) {
        try {
            detail.put(key, value);
        } catch (JSONException e) {
            Logger.verboseObject(e.getMessage());
        }
        return this;
    }

    public ErrorReportBuilder result(Result<?> result) {
        // A later put with "code" or "message" overwrites these.
        return put("code", result.getCode()).put("message", result.getMessage());
    }

    /**
     * The provider, its SDK or service version, the SIM operator and the key it runs with.
     */
    public ErrorReportBuilder service(String provider, String version, String operator, String key) {
        params.with("provider", provider).with("version", version).with("operator", operator)
                .with("key", key);
        return this;
    }

    public Map<String, String> build() {
        // Every report is marked as a failure. The detail is the JSON text as it stands when build
        // is called, so later puts are not in it.
        return params.with("session", login.LoginManager.getInstance().getSessionId())
                .with("result", "failure")
                .with("detail", detail.toString());
    }
}
