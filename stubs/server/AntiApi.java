/*
 * Each GameServer gets one AntiApi from register, kept in a synchronized weak map that of() reads,
 * and its endpoints replace or wrap the ones registered before (oauth.html and label-index.html
 * keep the earlier answer underneath). Player records are made on first use by player() and are
 * read and changed only inside methods synchronized on the instance. A heartbeat without
 * rich_text_tip only adds stored seconds. A tokenless heartbeat starts a session with a new token,
 * and each later beat with that token adds how far its duration grew since the previous beat.
 * watch() then takes the first case that applies, in this order: a pending face check, a missing
 * ID, a manual review, an adult, then the minor's time checks. A face check runs in three steps:
 * askFaceCheck issues an order, order.html hands out at most three tries, and a successful
 * "verify" report to monitor.html settles the order.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game server's anti-addiction side (part of {@link GameServer}): the play-time
 * heartbeat and the popups it answers with, real-name registration and its labels, face-check
 * orders with their status popups and reports, and the account verification config. It keeps one
 * record a player (uid): the real name given, the seconds played today, the heartbeat token, a
 * face check asked for; a login (oauth.html) carries the record's real-name state. A player the
 * host has not seeded is an adult on file. A real name for someone 18 or older lifts every limit; a minor plays {@link #minorAllowance} seconds a day; an ID number
 * already held by another player waits for a manual review. The heartbeat's answer is signed: the
 * MD5 of the body without its sign, followed by the secret the init config gives for the game key
 * ({@link #initConfig}).
 */
public final class AntiApi {
    private static final Map<GameServer, AntiApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String PAGES = "https://m.sdk-api.example/";

    /** Seconds a minor may play a day. */
    public volatile int minorAllowance = 5400;
    /** Seconds between heartbeats that the answers ask for. */
    private static final int INTERVAL = 60;
    /** A secret the heartbeat's answers are signed with instead of the game key's, as after a change of secret. */
    public volatile String signWith;

    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, String> idOwners = new HashMap<>();
    private final AtomicInteger serial = new AtomicInteger();

    /**
     * A player the host has not seeded is an adult whose real name an earlier run put on file, as
     * the start's saved login is a verified adult.
     */
    private static final class Player {
        String token = "";
        int lastDuration;
        int played;
        String idNumber = "on file";
        int validateState = 1;
        boolean adult = true;
        boolean countdownSent;
        String faceOrder = "";
        int faceTries;
        boolean faceSettled;
    }

    private AntiApi() {
    }

    static void register(GameServer server, Map<String, GameServer.Endpoint> endpoints) {
        AntiApi api = new AntiApi();
        BY_SERVER.put(server, api);
        endpoints.put("heartbeat", api::heartbeat);
        endpoints.put("oauth-realname.html", api::realName);
        endpoints.put("faceDetect-index.html", api::faceStatus);
        endpoints.put("order.html", api::faceOrder);
        endpoints.put("monitor.html", api::faceReport);
        endpoints.put("flex-index.html", api::authConfig);
        // The login answer carries the player's real-name state as this side has it.
        GameServer.Endpoint login = endpoints.get("oauth.html");
        if (login != null) {
            endpoints.put("oauth.html", call -> api.withRealName(login.answer(call)));
        }
        // Other parts ask label-index.html for their own labels: the ones not named here go on
        // to the endpoint registered before.
        GameServer.Endpoint others = endpoints.get("label-index.html");
        endpoints.put("label-index.html", call -> call.param("key").startsWith("sdk_smrz_window_") || others == null
                ? api.label(call) : others.answer(call));
    }

    /** The anti-addiction side of the server that the host started. */
    public static AntiApi of(GameServer server) {
        return BY_SERVER.get(server);
    }

    /** The init config's "anti_addiction" object for a game: the heartbeat's timing and sign. */
    public static JSONObject initConfig(String gameKey) throws JSONException {
        return new JSONObject().put("heartbeat_interval", INTERVAL).put("max_retries", 2).put("retry_delay", 5)
                .put("ptid", "pt-" + md5(gameKey).substring(0, 8)).put("sign_required", true)
                .put("sign_secret", signSecret(gameKey)).put("usage_clash", false);
    }

    /** The init config's "retry_dialog" object: what a player is offered when heartbeats fail. */
    public static JSONObject retryDialog() throws JSONException {
        return new JSONObject().put("enabled", true).put("max_count", 2).put("title", "Play-time check failed")
                .put("message", "The play-time check cannot be reached.")
                .put("buttons", new JSONArray().put(new JSONObject().put("text", "Quit game").put("action", "kill_process"))
                        .put(new JSONObject().put("text", "Retry").put("action", "retry")));
    }

    static String signSecret(String gameKey) {
        return md5("anti-addiction/" + gameKey).substring(8, 24);
    }

    /** Asks the player for a face check, with a new order, from the next heartbeat on. */
    public synchronized String askFaceCheck(String uid) {
        Player p = player(uid);
        p.faceOrder = "fv-" + uid + "-" + serial.incrementAndGet();
        p.faceTries = 0;
        p.faceSettled = false;
        return p.faceOrder;
    }

    /** Registers a real name for the player, as the real-name form would; null for none. */
    public synchronized void registerRealName(String uid, String idNumber) {
        Player p = player(uid);
        p.idNumber = idNumber == null ? "" : idNumber;
        p.adult = idNumber != null && !birthOf(idNumber).plusYears(18).isAfter(LocalDate.now());
        p.validateState = p.adult ? 1 : 0;
        if (idNumber != null) {
            idOwners.put(idNumber, uid);
        }
    }

    private Player player(String uid) {
        Player p = players.get(uid);
        if (p == null) {
            players.put(uid, p = new Player());
        }
        return p;
    }

    private synchronized JSONObject withRealName(JSONObject login) throws JSONException {
        String uid = login.optString("uid");
        if (uid.isEmpty()) {
            return login;
        }
        Player p = player(uid);
        boolean checked = !p.idNumber.isEmpty() && p.validateState != 3;
        return login.put("id_checked_real", checked).put("idcard_state", p.idNumber.isEmpty() ? 0 : checked ? 1 : 2)
                .put("idcard_editable", p.idNumber.isEmpty()).put("validateState", p.validateState);
    }

    // ---- the heartbeat ----

    private synchronized JSONObject heartbeat(GameServer.Call call) throws JSONException {
        String uid = call.param("uid");
        String gid = call.param("gid");
        JSONObject result = new JSONObject();
        JSONObject answer;
        if (uid.isEmpty() || gid.isEmpty() || call.param("access_token").isEmpty() || !"2".equals(call.param("version"))) {
            answer = answer(401, "Missing player, game or sign-in", result);
        } else if (!call.params.containsKey("rich_text_tip")) {
            // The seconds a client stored while it could not report them.
            Player p = player(uid);
            p.played += Math.max(0, toInt(call.param("duration")));
            answer = answer(200, "Stored time taken", result.put("played", p.played));
        } else {
            Player p = player(uid);
            String token = call.param("token");
            if (!token.isEmpty() && !token.equals(p.token)) {
                answer = answer(402, "The play session has ended", result);
            } else {
                // A session starts with a heartbeat without token; the seconds before it come
                // with the stored time, the seconds after it with each later heartbeat.
                int duration = Math.max(0, toInt(call.param("duration")));
                if (token.isEmpty()) {
                    p.token = md5(uid + "/" + gid + "/" + serial.incrementAndGet()).substring(0, 16);
                } else {
                    p.played += Math.max(0, duration - p.lastDuration);
                }
                p.lastDuration = duration;
                result.put("token", p.token).put("interval", INTERVAL)
                        .put("verify_status", p.validateState == 1 || p.adult ? 1 : 0)
                        .put("idcard_status", p.idNumber.isEmpty() ? 0 : 1);
                answer = watch(p, token.isEmpty(), result);
            }
        }
        String unsigned = answer.toString();
        return answer.put("sign", md5(unsigned + (signWith != null ? signWith : signSecret(gid))));
    }

    /** The answer for a player in session: its code and the popups it shows. */
    private JSONObject watch(Player p, boolean sessionStart, JSONObject result) throws JSONException {
        JSONArray popups = new JSONArray();
        JSONObject others = new JSONObject();
        result.put("pop_config", popups).put("other_popups", others);
        if (!p.faceOrder.isEmpty() && !p.faceSettled) {
            others.put("face_why", new JSONObject().put("type", 8).put("title", "Why a face check?")
                    .put("content", "Some play on an adult's account. The check keeps minors' time limits fair.")
                    .put("buttons", new JSONArray().put(button("Start face check", "face_detect").put("order_no", p.faceOrder))
                            .put(button("Back", "pop_back"))));
            popups.put(faceCheck(p.faceOrder)).put(new JSONObject().put("type", 6).put("title", "Face check")
                    .put("content", "A face check is needed to go on playing.")
                    .put("buttons", new JSONArray().put(button("Check now", "face_detect").put("order_no", p.faceOrder))));
            return answer(201, "Face check needed", result);
        }
        if (p.idNumber.isEmpty()) {
            popups.put(realNameForm().put("type", 3).put("id", "realname"));
            others.put("visitor_tip", new JSONObject().put("type", 1).put("title", "Visitor")
                    .put("content", "Without a real name you cannot play.")
                    .put("tips", "Your data stays with the game.")
                    .put("buttons", new JSONArray().put(button("Register now", "wssfxx")).put(button("Quit game", "exit_game"))));
            return answer(201, "Real name needed", result);
        }
        if (p.validateState == 3) {
            popups.put(new JSONObject().put("type", 5).put("content", "Checking your real name...")
                    .put("last", 3).put("next_popup", "review"));
            others.put("review", new JSONObject().put("type", 4).put("title", "Your real name is under manual review")
                    .put("warn_tip", "This ID number is already used by another account.").put("warn_icon", 1)
                    .put("tip", "Send the review form to go on playing.")
                    .put("close_button", button("Close", "exit_game"))
                    .put("account", button("Switch account", "switch_account").put("show", 1))
                    .put("review_link", link("Send the review form", PAGES + "review?uid=%s&token=%s&client=%s"))
                    .put("feedback_link", link("Feedback", PAGES + "feedback/?from=review")));
            return answer(201, "Real name under review", result);
        }
        if (p.adult) {
            return answer(100, "No limit", result);
        }
        int remaining = minorAllowance - p.played;
        result.put("time_remaining", Math.max(0, remaining));
        if (remaining <= 0) {
            popups.put(new JSONObject().put("type", 1).put("must", 1).put("id", "time_up")
                    .put("content", "Today's play time is used up.")
                    .put("tips", "Minors may play " + minorAllowance / 60 + " minutes a day.")
                    .put("buttons", new JSONArray().put(button("Quit game", "exit_game")).put(button("Switch account", "switch_account"))));
            return answer(202, "Play time used up", result);
        }
        if (remaining <= 300) {
            p.countdownSent = true;
            result.put("countdown", new JSONArray().put(banner("5 minutes of play left today.").put("moment", 300))
                    .put(banner("1 minute of play left today.").put("moment", 60)));
            result.put("offline", new JSONObject().put("type", 1).put("content", "Today's play time is used up.")
                    .put("buttons", new JSONArray().put(button("Quit game", "exit_game"))));
            popups.put(banner(remainingText(remaining)));
            return answer(202, "Play time running out", result);
        }
        if (p.countdownSent) {
            p.countdownSent = false;
            popups.put(banner(remainingText(remaining)));
            return answer(203, "Play time extended", result);
        }
        if (sessionStart) {
            popups.put(banner(remainingText(remaining)));
            return answer(201, "Minor", result);
        }
        return answer(200, "Minor", result);
    }

    private static String remainingText(int seconds) {
        return "You can play " + (seconds + 59) / 60 + " more minutes today.";
    }

    private static JSONObject banner(String content) throws JSONException {
        return new JSONObject().put("type", 2).put("content", content);
    }

    private static JSONObject faceCheck(String order) throws JSONException {
        return new JSONObject().put("type", 7).put("icon", "face_detect").put("title", "Face check")
                .put("content", "Please show that you are the holder of this account.")
                .put("buttons", new JSONArray().put(button("Start face check", "face_detect").put("order_no", order))
                        .put(button("Why?", "new_popups").put("popup_id", "face_why")))
                .put("close_button", button("Close", "exit_game"))
                .put("link", link("Any doubt?", PAGES + "service/face"));
    }

    // ---- real name ----

    private JSONObject realNameForm() throws JSONException {
        return new JSONObject().put("title", "Real-name registration")
                .put("warn_tip", "Games need a real name by law.").put("warn_icon", 1)
                .put("name_label", "Name").put("name_hint", "Your real name")
                .put("id_label", "ID number").put("id_hint", "18 characters")
                .put("tip", "Minors' play time is limited.")
                .put("commit_button", button("Submit", "").put("show", 1))
                .put("close_button", button("Close", "new_popups").put("popup_id", "visitor_tip"))
                .put("account", button("Switch account", "switch_account").put("show", 1))
                .put("callback_account", button("Switch account", "switch_account").put("show", 1))
                .put("foreign_link", link("Not a resident?", PAGES + "foreign?uid=%s&token=%s&key=%s"))
                .put("feedback_link", link("Feedback", PAGES + "feedback/?from=realname"));
    }

    private JSONObject label(GameServer.Call call) throws JSONException {
        switch (call.param("key")) {
            case "sdk_smrz_window_v2":
                return answer(200, "success", realNameForm());
            case "sdk_smrz_window_ok":
                return answer(200, "success", new JSONObject().put("title", "Confirm your real name")
                        .put("content", "This ID number belongs to a minor: play time will be limited. Submit it?")
                        .put("btn_ok", new JSONObject().put("name", "Submit"))
                        .put("btn_cancel", new JSONObject().put("name", "Edit")));
            default:
                return answer(404, "No label " + call.param("key"), null);
        }
    }

    private synchronized JSONObject realName(GameServer.Call call) throws JSONException {
        String uid = device(call).optString("UID");
        if (uid.isEmpty() || call.param("state").isEmpty()) {
            return answer(401, "Please sign in first", null);
        }
        String name = decode(call.param("real_name"));
        String id = decode(call.param("id_serial")).toUpperCase();
        LocalDate birth = birthOf(id);
        if (name.trim().isEmpty() || birth == null) {
            return answer(400, "The name or ID number is not valid", null);
        }
        Player p = player(uid);
        String owner = idOwners.get(id);
        if (owner != null && !owner.equals(uid)) {
            p.idNumber = id;
            p.validateState = 3;
            p.adult = false;
        } else {
            registerRealName(uid, id);
        }
        return answer(200, p.validateState == 3 ? "Sent for review" : "Real name registered",
                new JSONObject().put("id_info", new JSONObject().put("idcard_state", p.validateState == 3 ? 2 : 1)
                        .put("id_checked_real", p.validateState != 3).put("idcard_editable", false)
                        .put("validateState", p.validateState)));
    }

    /** The birth date of an 18-character ID number whose check character is right, else null. */
    static LocalDate birthOf(String id) {
        if (!id.matches("[1-9]\\d{16}[0-9X]")) {
            return null;
        }
        int[] factor = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * factor[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        try {
            return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A field the SDK sends as a 5-character salt, Base64 and "==". */
    private static String decode(String field) {
        if (field.length() < 7) {
            return "";
        }
        try {
            return new String(Base64.getMimeDecoder().decode(field.substring(5, field.length() - 2)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---- face check ----

    private synchronized JSONObject faceStatus(GameServer.Call call) throws JSONException {
        String uid = device(call).optString("UID");
        String key = call.param("key");
        if (uid.isEmpty()) {
            return answer(401, "Please sign in first", null);
        }
        Player p = player(uid);
        JSONObject info = new JSONObject().put("link", link("Any doubt?", PAGES + "service/face?type=" + call.param("type")));
        switch (key) {
            case "success":
                info.put("icon", "face_detect_success").put("title", "Face check passed")
                        .put("content", "Thank you. Have fun.")
                        .put("buttons", new JSONArray().put(button("Continue", "fv_exit_popup")));
                break;
            case "fail":
                info.put("icon", "face_detect_fail").put("title", "Face check failed")
                        .put("content", "Please try again in good light.")
                        .put("buttons", new JSONArray().put(button("Try again", "face_detect").put("order_no", p.faceOrder))
                                .put(button("Quit game", "exit_game")))
                        .put("btn_change_account", button("Switch account", "switch_account"));
                break;
            case "limit":
                info.put("icon", "face_detect").put("title", "Too many face checks")
                        .put("content", "Please try again tomorrow.")
                        .put("buttons", new JSONArray().put(button("Quit game", "exit_game")));
                break;
            case "maintain":
                info.put("icon", "face_detect_maintain").put("title", "Face check is under maintenance")
                        .put("content", "Please try again later.")
                        .put("buttons", new JSONArray().put(button("Quit game", "exit_game")));
                break;
            default:
                return answer(400, "No face status " + key, null);
        }
        return answer(200, "success", info.put("close_button", button("Close", "exit_game")));
    }

    private synchronized Player playerOfOrder(String uid, String order) {
        Player p = players.get(uid);
        return p != null && !order.isEmpty() && order.equals(p.faceOrder) ? p : null;
    }

    private synchronized JSONObject faceOrder(GameServer.Call call) throws JSONException {
        String uid = call.param("uid");
        String order = call.param("orderNo");
        Player p = playerOfOrder(uid, order);
        if (p == null || call.param("appid").isEmpty()) {
            return answer(404, "No face-check order " + order + " for " + uid, null);
        }
        if (p.faceSettled) {
            return answer(201, "The order is settled", new JSONObject().put("isSuccess", 1));
        }
        if (++p.faceTries > 3) {
            return answer(429, "Too many face checks for " + order, null);
        }
        String nonce = md5(order + "/" + p.faceTries).substring(0, 32);
        return answer(200, "success", new JSONObject().put("faceId", "face-" + md5(order).substring(0, 12))
                .put("agreementNo", order).put("openApiAppId", "IDA" + call.param("appid").hashCode())
                .put("openApiAppVersion", "1.0.0").put("openApiNonce", nonce).put("openApiUserId", uid)
                .put("openApiSign", md5(order + uid + nonce)).put("verifyMode", "GRADE")
                .put("keyLicence", "licence-" + call.param("group")));
    }

    /** The face check's outcomes: a passed check settles its order. */
    private synchronized JSONObject faceReport(GameServer.Call call) throws JSONException {
        JSONObject params = new JSONObject(call.param("params").isEmpty() ? "{}" : call.param("params"));
        Player p = playerOfOrder(call.param("uid"), call.param("orderNo"));
        if (p != null && "verify".equals(call.param("action")) && "true".equals(params.optString("isSuccess"))) {
            p.faceSettled = true;
        }
        return answer(200, "success", new JSONObject().put("action", call.param("action")));
    }

    // ---- account verification ----

    private synchronized JSONObject authConfig(GameServer.Call call) throws JSONException {
        String uid = device(call).optString("UID");
        if (uid.isEmpty() || call.param("state").isEmpty()) {
            return answer(401, "Please sign in first", null);
        }
        Player p = player(uid);
        if (!p.idNumber.isEmpty() && p.validateState != 3) {
            return answer(200, "success", new JSONObject().put("status", 1));
        }
        JSONObject config = new JSONObject().put("title", "Verify your account")
                .put("btn_x", button("Close", "close")).put("btn_skip", button("Later", "skip"));
        if (p.validateState == 3) {
            return answer(200, "success", new JSONObject().put("status", 2).put("config", config
                    .put("content", "Your real name is under review.")
                    .put("buttons", new JSONArray().put(button("OK", "close")))));
        }
        return answer(200, "success", new JSONObject().put("status", 0).put("config", config
                .put("content", "Register your real name, or bind a phone, to go on.")
                .put("tips", "It takes a minute.")
                .put("buttons", new JSONArray().put(step("Register real name", "idcard", PAGES + "realname?uid=" + uid)))
                .put("other_link", step("Bind a phone instead", "phone", PAGES + "phone?uid=" + uid))));
    }

    private static JSONObject step(String name, String type, String url) throws JSONException {
        return button(name, "bind").put("url", new JSONArray().put(new JSONObject().put("type", type).put("value", url)));
    }

    // ---- helpers ----

    private static JSONObject button(String name, String func) throws JSONException {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static JSONObject link(String name, String url) throws JSONException {
        return new JSONObject().put("name", name).put("url", url);
    }

    private static JSONObject answer(int code, String message, JSONObject result) throws JSONException {
        JSONObject answer = new JSONObject().put("code", code).put("message", message);
        return result == null ? answer : answer.put("result", result);
    }

    /** The device info that the SDK sends with a request ("device"), or an empty object. */
    private static JSONObject device(GameServer.Call call) {
        try {
            return new JSONObject(call.param("device"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
