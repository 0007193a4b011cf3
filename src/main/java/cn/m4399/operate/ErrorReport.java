/*
 * Collects error details as string fields through chained setters, then send() posts them with the
 * device parameters. The fields become a JSON object sent under "detail", with params nested
 * inside it. action and a millisecond timestamp are separate top-level body params. Fields are
 * keyed, so a later setter overwrites an earlier one with the same key; for example, setActivity
 * and setEntry both write "entry".
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class ErrorReport {
    private final Map<String, String> fields = new HashMap<>();
    private Object params;
    private String action;

    public ErrorReport setStatusCode(int code) {
        fields.put("statusCode", String.valueOf(code));
        return this;
    }

    public ErrorReport setActivity(Activity activity) {
        if (activity != null) {
            // Only the simple class name is stored, and a null activity leaves any earlier entry
            // value unchanged.
            fields.put("entry", activity.getClass().getSimpleName());
        }
        return this;
    }

    public ErrorReport setIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                fields.put("intentExtras", intent.getExtras().toString());
            }
            // Put even when getPackage() returns null; HashMap accepts null values.
            fields.put("package", intent.getPackage());
        }
        return this;
    }

    public ErrorReport setParams(Object params) {
        this.params = params;
        return this;
    }

    public ErrorReport setAction(String action) {
        this.action = action;
        return this;
    }

    public ErrorReport putField(String key, String fieldValue) {
        if (TextUtils.isEmpty(key)) {
            return this;
        }
        // Null or empty keys are skipped; String.valueOf turns a null value into the text "null".
        fields.put(key, String.valueOf(fieldValue));
        return this;
    }

    public ErrorReport setError(Throwable error) {
        // toString gives the exception's class name plus its message; a null error throws
        // NullPointerException here.
        return this.setErrorResponse(error.toString());
    }

    public void send() {
        Map<String, String> data = DeviceManager.getInstance().getDeviceParams();
        // action is null unless setAction was called before send.
        data.put("action", action);
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));

        // JSONObject copies the map's entries now, so setter calls after this point do not change
        // this report.
        JSONObject detail = new JSONObject(fields);
        try {
            if (this.params != null) {
                // JSONObject.put throws JSONException for NaN or infinite numbers; the report is
                // then sent without params.
                detail.put("params", this.params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        data.put("detail", detail.toString());

        HttpRequestBuilder.post()
                .setUrl("https://stats.sdk.example/playtime/report_error.html")
                .addBodyParams(data)
                .fire();
    }

    public ErrorReport setEntry(String entry) {
        fields.put("entry", entry);
        return this;
    }

    public ErrorReport setErrorResponse(String errorResponse) {
        fields.put("errorResponse", errorResponse);
        return this;
    }

    public ErrorReport setUrl(String url) {
        fields.put("url", url);
        return this;
    }

    public ErrorReport setUa(String ua) {
        fields.put("ua", ua);
        return this;
    }
}
