package cn.m4399.operate.support.network;

import android.text.TextUtils;

import com.android.volley.toolbox.HurlStack;

import cn.m4399.operate.ConfigReader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The request methods, by their Volley numbers, and how a request is opened on an
 * {@link HttpURLConnection} for the sync path.
 */
public enum HttpMethod {
    /**
     * The numbers are Volley's Request.Method values for GET, POST and HEAD.
     */
    GET(0), POST(1), HEAD(4);

    /**
     * The setting that sends every request to another server (the game's server stand-in on this
     * machine): {@code https://host/path} goes to {@code <setting>/host/path}.
     */
    static final String SERVER_SETTING = "server_stand_in";

    public static final HurlStack.UrlRewriter SERVER = new HurlStack.UrlRewriter() {
        @Override
        public String rewriteUrl(String url) {
            // The setting is read on every call, so a change applies to the next request.
            String server = ConfigReader.get(SERVER_SETTING, null);
            int at = url == null ? -1 : url.indexOf("://");
            // An empty setting, a URL without a scheme, or a URL already on the server is returned
            // unchanged. The last case keeps a rewritten URL from being rewritten twice.
            if (TextUtils.isEmpty(server) || at < 0 || url.startsWith(server)) {
                return url;
            }
            return server + "/" + url.substring(at + 3);
        }
    };

    /**
     * The constant's own name, used as the HTTP method string.
     */
    final String name = name();
    private final int value;

    HttpMethod(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Opens the connection with the request's headers; a POST writes its body params,
     * form-encoded. It is not yet connected otherwise.
     */
    public HttpURLConnection openConnection(HttpRequestBuilder request) throws IOException {
        URL url = new URL(SERVER.rewriteUrl(request.getFullUrl()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(name);
        // Connect and read both use the retry policy's current timeout, in ms.
        connection.setConnectTimeout(HttpClientHelper.retryPolicy.getCurrentTimeout());
        connection.setReadTimeout(HttpClientHelper.retryPolicy.getCurrentTimeout());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Only POST writes a body. getOutputStream connects, so every request property must be set
        // before it.
        if (this == POST) {
            // With no params the body is empty but is still written. Content-Type comes from the
            // request, not from this encoding.
            byte[] body = encode(request.getBodyParams()).getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }

    /**
     * The URL with the params added to its query.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        String query = encode(params);
        // A null or empty map leaves the URL as it is, with no trailing "?".
        if (query.isEmpty()) {
            return url;
        }
        // buildUrl("u?a=1", {b: "x y"}) gives "u?a=1&b=x+y".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null key or value makes URLEncoder throw NullPointerException.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform has UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
