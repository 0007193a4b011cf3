package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's servers (the API hosts and the *.example hosts that the SDK calls): a
 * small HTTP server on 127.0.0.1. The SDK is sent here by the setting {@code server_stand_in} in
 * {@code <external files>/config/operate.properties} (see {@link #writeSetting}): a request for
 * {@code https://host/a/b/name.html} arrives as {@code /host/a/b/name.html}. Each endpoint, chosen
 * by that last name, builds its JSON answer from the request, in the shape the SDK's parser reads.
 * An unknown endpoint answers 404, and a host that is set down answers 503 to everything.
 */
public class GameServer {
    public static final String SETTING = "server_stand_in";

    /** A request as the server got it: query and form body together in params. */
    public static class Call {
        public final String method;
        public final String host;
        public final String path;
        public final String userAgent;
        public final Map<String, String> params = new HashMap<>();

        Call(String method, String host, String path, String userAgent) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.userAgent = userAgent;
        }

        String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    interface Endpoint {
        JSONObject answer(Call call) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /** The update and video endpoints; a test puts an update on the server through it. */
    public final VideoApi video = new VideoApi();
    /** The comment prompt's endpoints; the host tells it who has commented in the game box. */
    public final CommentApi comments = new CommentApi();

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        endpoints.put("check.html", this::check);
        endpoints.put("report_error.html", this::reportError);
        StartApi.register(endpoints);
        video.register(http, endpoints);
        new UserCenterApi().register(http, endpoints);
        AntiApi.register(this, endpoints);
        AccountApi.register(endpoints);
        comments.register(endpoints);
        http.start();
    }

    /** Health check of a host (DomainRecovery's RestoreTask, RetryThrottle). */
    private JSONObject check(Call call) throws JSONException {
        return ok(new JSONObject().put("host", call.host));
    }

    /** Error reports (ErrorReport): the report's action and time. */
    private JSONObject reportError(Call call) throws JSONException {
        return ok(new JSONObject().put("action", call.param("action")).put("timestamp", call.param("timestamp")));
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "success").put("result", result);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Writes the setting that points the SDK here into the app's external files. */
    public void writeSetting(File externalFilesDir) throws IOException {
        File file = new File(externalFilesDir, "config/operate.properties");
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        properties.setProperty(SETTING, url());
        properties.setProperty("demo_key_server_env", "https://passport.sdk-api.example");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /** A host that is down answers 503, as when its server fails. */
    public void setDown(String host, boolean isDown) {
        if (isDown) {
            down.add(host);
        } else {
            down.remove(host);
        }
    }

    /**
     * The start's notice that conf serves the game, over its other settings (a required one holds
     * the start until it is dismissed).
     */
    public static void serveNotice(String gameKey, String title, String content, String extra, boolean required)
            throws JSONException {
        JSONObject held = new JSONObject(AccountApi.CONF.getOrDefault(gameKey, "{}"));
        AccountApi.CONF.put(gameKey, held.put("notice", new JSONObject().put("enabled", true).put("required", required)
                .put("title", title).put("content", content).put("extra", extra)).toString());
    }

    /** The game's self-check shows its dialog of what the integration lacks. */
    public static void showSelfCheck(String gameKey) {
        StartApi.SELF_CHECK_GAMES.add(gameKey);
    }

    /** The account's sign-ins must pass the web check. */
    public static void askWebCheck(String account) {
        AccountApi.WEB_CHECK_ACCOUNTS.add(account);
    }

    /** The requests served so far, oldest first. */
    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
        Call call = new Call(exchange.getRequestMethod(), parts.length > 1 ? parts[1] : "",
                parts.length > 2 ? "/" + parts[2] : "/", exchange.getRequestHeaders().getFirst("User-Agent"));
        parse(exchange.getRequestURI().getRawQuery(), call.params);
        parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), call.params);
        calls.add(call);

        int status = 200;
        JSONObject answer;
        Endpoint endpoint = endpoints.get(call.path.substring(call.path.lastIndexOf('/') + 1));
        try {
            if (down.contains(call.host)) {
                status = 503;
                answer = new JSONObject().put("code", status).put("message", call.host + " is down");
            } else if (endpoint == null) {
                status = 404;
                answer = new JSONObject().put("code", status).put("message", "no endpoint " + call.path);
            } else {
                answer = endpoint.answer(call);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, "HEAD".equals(call.method) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(call.method)) {
                out.write(body);
            }
        }
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
