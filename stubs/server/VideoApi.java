package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the game server's update and video endpoints (part of {@link GameServer}): the
 * update check, which offers the update a test has put on the server ({@link #offerUpgrade}) to a
 * game older than it; the update package's downloads (HEAD, and GET from a Range); the screen
 * recorder's texts (label-index, key sdk_msg_screencap); and the video tool's library check
 * (abiLoad-get), whose answer the stand-in cannot sign, having no signing key. Other update checks
 * and label keys go to the endpoints registered before.
 */
public final class VideoApi {
    static final String DOWNLOADS = "dl.gameapi.example";
    private static final String[] ABIS = {"", "armeabi", "armeabi-v7a", "arm64-v8a", "x86"};

    /** An update on the server: its version, notes, whether it is forced, and its package. */
    private static final class Upgrade {
        final String version;
        final int versionCode;
        final boolean force;
        final String notes;
        final byte[] apk;

        Upgrade(String version, int versionCode, boolean force, String notes, byte[] apk) {
            this.version = version;
            this.versionCode = versionCode;
            this.force = force;
            this.notes = notes;
            this.apk = apk;
        }
    }

    private volatile Upgrade upgrade;

    /** Puts an update on the server; a null package takes it off (its download is then gone too). */
    public void offerUpgrade(String version, int versionCode, boolean force, String notes, byte[] apk) {
        upgrade = apk == null ? null : new Upgrade(version, versionCode, force, notes, apk);
    }

    void register(HttpServer http, Map<String, GameServer.Endpoint> endpoints) {
        GameServer.Endpoint checks = endpoints.get("check-upgrade.html");
        endpoints.put("check-upgrade.html", call -> checkUpgrade(call, checks));
        GameServer.Endpoint labels = endpoints.get("label-index.html");
        endpoints.put("label-index.html", call -> label(call, labels));
        endpoints.put("abiLoad-get.html", VideoApi::abiLoad);
        http.createContext("/" + DOWNLOADS + "/", this::download);
    }

    private static JSONObject answer(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static JSONObject device(GameServer.Call call) {
        try {
            return new JSONObject(call.param("device"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The update for a game older than it (by the request's versioncode), in the shape UpgradeModel parses. */
    private JSONObject checkUpgrade(GameServer.Call call, GameServer.Endpoint others) throws JSONException {
        Upgrade up = upgrade;
        long current;
        try {
            current = Long.parseLong(call.param("versioncode"));
        } catch (NumberFormatException e) {
            return answer(400, "No versioncode");
        }
        if (up == null || up.versionCode <= current) {
            return others != null ? others.answer(call) : answer(10501, "Version " + current + " is the latest");
        }
        String pkg = device(call).optString("BID", "game");
        return answer(200, "success").put("result", new JSONObject()
                .put("id", String.valueOf(up.versionCode)).put("version", up.version)
                .put("versioncode", up.versionCode).put("dateline", System.currentTimeMillis() / 1000)
                .put("is_compel", up.force ? "1" : "0").put("applog", up.notes).put("packag", pkg)
                .put("md5_file", md5(up.apk)).put("size_byte", up.apk.length)
                .put("size", String.format(Locale.US, "%.1fM", up.apk.length / 1048576f))
                .put("downurl", "https://" + DOWNLOADS + "/upgrade/" + pkg + "-" + up.versionCode + ".apk")
                // No patch: the stand-in keeps no earlier packages to make one from.
                .put("patch", "").put("patchSize", "").put("patchSizeByte", 0).put("patchMd5", "")
                .put("config", new JSONObject().put("alt_url", "").put("game_box_only", 0).put("game_box_show", 0)));
    }

    /** The recorder's and the video editor's texts. */
    private static JSONObject label(GameServer.Call call, GameServer.Endpoint others) throws JSONException {
        if (!"sdk_msg_screencap".equals(call.param("key"))) {
            return others != null ? others.answer(call) : answer(404, "No label " + call.param("key"));
        }
        int shortest = 5;
        return answer(200, "success").put("result", new JSONObject()
                .put("video_edit_tips", "Drag the ends of the bar to keep the part you want")
                .put("video_share_tips", "Videos shorter than " + shortest + " seconds cannot be published")
                .put("video_share_time", shortest));
    }

    /**
     * The video tool's library for the request's ABI: a device without one (no md5) is sent to get
     * it. The sign, the md5 under the server's private key, stays empty: the stand-in has no key.
     */
    private static JSONObject abiLoad(GameServer.Call call) throws JSONException {
        int type;
        try {
            type = Integer.parseInt(call.param("type"));
        } catch (NumberFormatException e) {
            type = 0;
        }
        if (type < 1 || type >= ABIS.length || call.param("gamekey").isEmpty()) {
            return answer(404, "No library for type " + call.param("type"));
        }
        boolean missing = call.param("md5").isEmpty();
        return answer(200, "success").put("result", new JSONObject()
                .put("isUpgrade", missing ? 1 : 0).put("md5", call.param("md5"))
                .put("url", missing ? "https://" + DOWNLOADS + "/ffmpeg/" + ABIS[type] + ".so" : "")
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", ""));
    }

    /** The update package: HEAD gives its length, GET sends it from the Range's first byte. */
    private void download(HttpExchange exchange) throws IOException {
        Upgrade up = upgrade;
        String path = exchange.getRequestURI().getPath();
        if (up == null || !path.endsWith("-" + up.versionCode + ".apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), up.apk.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(up.apk.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        byte[] body = Arrays.copyOfRange(up.apk, from, up.apk.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
