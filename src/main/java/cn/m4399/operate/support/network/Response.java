package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ReflectUtils;
import cn.m4399.operate.JsonResponse;

import common.ErrorMessages;
import result.Result;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic response holding the status, headers and body of a request.
 */
public class Response {
    // Default error messages to be show when error occurred
    public static final ErrorMessages<Integer, Integer> ERROR_MESSAGES = new ErrorMessages<Integer, Integer>()
            .put(181, ResUtils.stringId("m4399_network_error_auth_failure"))
            .put(182, ResUtils.stringId("m4399_network_error_client"))
            .put(184, ResUtils.stringId("m4399_network_error_no_connection"))
            .put(183, ResUtils.stringId("m4399_network_error_network"))
            .put(185, ResUtils.stringId("m4399_network_error_parse"))
            .put(186, ResUtils.stringId("m4399_network_error_server"))
            .put(187, ResUtils.stringId("m4399_network_error_timeout"));

    private int errorCode;
    private Map<String, String> headers;

    private boolean success = false;
    private long contentLength = 0;
    private int statusCode;
    private byte[] body = new byte[0];

    /**
     * Converts the http result to the Result format.
     *
     * @param httpCode http code
     * @param result   result fetched from the network
     * @param classObj the target class to parse.
     * @param <T>      the type extend {@link JsonResponse} of 'that' class.
     * @return the converted result.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends JsonResponse> Result<T> parseResponse(int httpCode, JSONObject result, Class<T> classObj) {
        // A null instance means the class could not be created reflectively; together with a null
        // body it is reported as code 188 with the parse message.
        final T response = ReflectUtils.newInstance(classObj);
        if (response == null || result == null) {
            return new Result<>(188, false, ResUtils.stringId("m4399_network_error_parse"));
        }

        // The response class decides success from both the HTTP code and the body, so a 200 with
        // an error payload still fails here.
        if (!response.isSuccess(httpCode, result)) {
            // Extract error message conditionally
            String message = result.optString("message", ResUtils.getString(ResUtils.stringId("m4399_network_error_normal")));
            // An explicit JSON null or an absent code falls back to 188; a present but non-numeric
            // code yields 0 from optInt.
            int code = result.isNull("code") ? 188 : result.optInt("code");
            return new Result<>(code, false, message);
        }

        // To check if there is a specific field 'result', otherwise regard
        // the outer object as the real data.
        JSONObject raw = result.optJSONObject("result");
        // Data may be wrapped in a "result" object or sit at the top level; both shapes are handed
        // to parse.
        response.parse(raw == null ? result : raw);

        String message = result.optString("message", "success");
        // A missing code gives 0 on success, so callers should rely on the success flag rather
        // than the code.
        return new Result<>(result.optInt("code"), true, message, response);
    }

    private String getContentType() {
        if (headers != null) {
            String contentType = headers.get("Content-Type");
            // Header lookup is case sensitive, so "content-type" in lower case is not found and
            // the empty string is returned.
            return TextUtils.isEmpty(contentType) ? "" : contentType;
        }
        return "";
    }

    Response setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    Response setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    Response setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    Response setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    /**
     * Parses the charset from response headers
     */
    String getCharset() {
        final String contentType = getContentType();
        // Without a Content-Type the body is decoded as UTF-8.
        if (null == contentType || TextUtils.isEmpty(contentType)) {
            return "UTF-8";
        }

        // The first segment is the media type, so parameters are scanned from index 1; for
        // "text/html; charset=GBK" this returns "GBK".
        final String[] split = contentType.split(";", 0);
        for (int i = 1; i < split.length; i++) {
            final String[] keyValuePairs = split[i].trim().split("=", 0);
            // The key must be exactly "charset" in lower case; "Charset=..." or a quoted value is
            // taken as is or skipped, falling back to UTF-8.
            if (keyValuePairs.length == 2
                    && keyValuePairs[0].equals("charset")) {
                return keyValuePairs[1];
            }
        }

        return "UTF-8";
    }

    /**
     * Convert the response to the given type.
     *
     * @param classObj generics specified
     * @return generify result
     */
    public <T extends JsonResponse> Result<T> parse(Class<T> classObj) {
        // A request that failed keeps its own code and message (no connection, a timeout...).
        if (errorCode != 0) {
            return new Result<>(errorCode, false, ERROR_MESSAGES.get(errorCode));
        }
        return parseResponse(statusCode, toJson(), classObj);
    }

    Response setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String getBodyString() {
        try {
            // An unknown charset name is logged and yields null rather than throwing.
            return body != null ? new String(body, getCharset()) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final byte[] getBody() {
        return body;
    }

    public JSONObject toJson() {
        // Failed responses and bodies that are not a JSON object both give null, which
        // parseResponse reports as code 188.
        if (isSuccess()) {
            try {
                // A null body string here gives null without parsing.
                String bodyString = getBodyString();
                return bodyString == null ? null : new JSONObject(bodyString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void log() {
        // Image bodies are not decoded into the log, since binary data would be printed as text.
        if (getContentType().contains("image")) {
            Logger.verbose("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    errorCode, contentLength, body.length, headers);
        } else {
            Logger.verbose("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    errorCode, contentLength, body.length, headers, getBodyString());
        }
    }

    boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // The label mStatusCode actually shows errorCode, not statusCode.
        return "Response{" +
                "mStatusCode=" + errorCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }
}
