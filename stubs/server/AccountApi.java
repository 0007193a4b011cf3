package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game server's account endpoints (part of {@link GameServer}): the login
 * labels, the login (oauth, its web page and callback, the token exchange), logout, the agreement
 * notices, the activation check before play and the captcha checks. It keeps the accounts and
 * their sessions while it runs: an account is made at its first sign-in on the login page, and a
 * session's state stands for its account until it logs out. Each answer is built from the
 * request's params and the device info it carries ("device", the JSON the SDK sends).
 */
final class AccountApi {
    /** The version of the user agreement this server asks the player to accept. */
    static final String PROTOCOL = "1";
    /**
     * The settings this server holds for particular games, by game key, over those of the start's
     * answers (its func-switch's switches and its conf's entries): a game that asks its players to
     * log in when they did not; a game whose players log in through the game box; one that has a gate before play; one whose players may use the
     * carriers' one-key login.
     */
    static final Map<String, String> SWITCHES = new HashMap<>();
    static final Map<String, String> CONF = new HashMap<>();
    static final Set<String> QUICK_LOGIN_GAMES = new HashSet<>();
    /** The accounts, by name, whose sign-ins must pass the web check (set by the host). */
    static final Set<String> WEB_CHECK_ACCOUNTS = new HashSet<>();

    static {
        CONF.put("game_key", "{options: {show_intercept: true}}");
        SWITCHES.put("box_game", "{game_box_oauth: true}");
        SWITCHES.put("gated_game", "{privacy: true, login_flow: true}");
        CONF.put("gated_game", "{activation: {enabled: true, check_game_box: false,"
                + " message: 'This game is played with the game box.', button: 'Get the game box'}}");
        QUICK_LOGIN_GAMES.add("quick_game");
    }
    private static final String PAGES = "https://m.sdk-api.example/openapi/";

    static final class Account {
        final String uid;
        final String name;
        final String password;
        String phone = "";
        int failures;
        final Set<String> devices = new HashSet<>();

        Account(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Set<String> activated = new HashSet<>();
    private final Captchas captchas = new Captchas();

    private AccountApi() {
    }

    static void register(Map<String, GameServer.Endpoint> endpoints) {
        AccountApi api = new AccountApi();
        GameServer.Endpoint switches = endpoints.get("func-switch.html");
        GameServer.Endpoint conf = endpoints.get("conf.html");
        if (switches != null && conf != null) {
            endpoints.put("func-switch.html", call -> withGame(switches.answer(call), SWITCHES, call));
            endpoints.put("conf.html", call -> withGame(conf.answer(call), CONF, call));
        }
        GameServer.Endpoint labels = endpoints.get("label-index.html");
        endpoints.put("label-index.html", call -> api.label(call, labels));
        GameServer.Endpoint saved = endpoints.get("oauth.html");
        endpoints.put("oauth.html", call -> api.oauth(call, saved));
        endpoints.put("oauth-page.html", api::page);
        endpoints.put("bind-phone.html", api::page);
        endpoints.put("oauth-callback.html", api::callback);
        endpoints.put("oauth-getinfobyrefresh.html", api::refresh);
        endpoints.put("oauth-out.html", api::logout);
        endpoints.put("protocol-notice.html", AccountApi::protocolNotice);
        endpoints.put("protocol-agree.html", AccountApi::protocolAgree);
        endpoints.put("dujia-check.html", api::activationCheck);
        endpoints.put("dujia-activated.html", api::activated);
        // The anti-addiction part serves the full heartbeat; this one answers only while it is absent.
        endpoints.putIfAbsent("heartbeat", api::heartbeat);
        endpoints.put("passport-config.html", AccountApi::oneKeyConfig);
        api.captchas.register(endpoints);
    }

    /** An init answer with the settings held for the request's game added to its result. */
    private static JSONObject withGame(JSONObject answer, Map<String, String> held, GameServer.Call call) throws JSONException {
        String settings = held.get(device(call).optString("GAME_KEY"));
        JSONObject result = answer.optJSONObject("result");
        if (settings != null && result != null) {
            JSONObject add = new JSONObject(settings);
            for (java.util.Iterator<String> keys = add.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, add.get(key));
            }
        }
        return answer;
    }

    /** The device info that the SDK sends with a request, or an empty object. */
    static JSONObject device(GameServer.Call call) {
        try {
            return new JSONObject(call.params.containsKey("data") ? call.param("data") : call.param("device"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The device that sent the request: its identifier in the device info. */
    static String deviceId(GameServer.Call call) {
        return device(call).optString("DEVICE_IDENTIFIER");
    }

    static JSONObject answer(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    static JSONObject ok(JSONObject result) throws JSONException {
        return answer(200, "success").put("result", result);
    }

    static JSONObject button(String name, String func) throws JSONException {
        return new JSONObject().put("name", name).put("func", func);
    }

    /** The server's texts for the SDK, by key; other keys go to the labels served before. */
    private JSONObject label(GameServer.Call call, GameServer.Endpoint others) throws JSONException {
        String game = device(call).optString("GAME_KEY");
        switch (call.param("key")) {
            case "sdk_login_window":
                // A device whose player has not agreed yet sends only its basic info.
                if (device(call).has("DEVICE_MODEL")) {
                    return answer(200, "The user agreement is agreed");
                }
                return ok(new JSONObject().put("title", "User agreement")
                        .put("content", "Please read the <a href=\"" + PAGES + "agreement.html\">user agreement</a> of " + game + ".")
                        .put("tips", "").put("read", "I have read and agree to the user agreement.")
                        .put("btn_ok", button("Agree", "ok")).put("btn_cancel", button("Disagree", "cancel")));
            case "sdk_login_popup":
                return ok(new JSONObject().put("title", "Log in to play")
                        .put("content", "Log in to keep your progress in " + game + ".")
                        .put("buttons", new JSONArray().put(button("Log in", "login"))));
            case "sdk_third_login_swith":
                return ok(new JSONObject().put("func_switch", QUICK_LOGIN_GAMES.contains(game) ? 1 : 0)
                        .put("privacy_url", PAGES + "privacy.html").put("agreement_url", PAGES + "agreement.html")
                        .put("privacies", new JSONArray().put(new JSONObject().put("name", "Privacy policy")
                                .put("url", PAGES + "privacy.html")))
                        .put("options", new JSONObject().put("game", game)));
            case "sdk_captcha_sms":
                return ok(new JSONObject().put("tips", "A code will be texted to this number."));
            default:
                return others != null ? others.answer(call) : answer(404, "No label " + call.param("key"));
        }
    }

    /** The user of a session, in the shape the SDK's login parser reads. */
    private static JSONObject user(Account account, String state, boolean fresh) throws JSONException {
        JSONObject answer = ok(new JSONObject().put("uid", account.uid).put("username", account.name)
                .put("nick", account.name).put("state", state).put("code", state)
                .put("access_token", "at-" + state).put("refresh_token", "rt-" + state)
                .put("bindedphone", account.phone).put("phone_bound", account.phone.isEmpty() ? 0 : 1)
                .put("avatar_middle", "").put("account_type", "4399")
                .put("hello", fresh ? "Welcome, " + account.name + "!" : "Welcome back, " + account.name + "!")
                .put("id_checked_real", false).put("idcard_state", 0));
        if (fresh && account.phone.isEmpty()) {
            // A new account is asked to bind a phone, and may skip it.
            answer.put("connects", new JSONObject().put("event", new JSONObject().put("type", "redirect")
                    .put("title", "Bind your phone").put("btn_skip", new JSONObject().put("name", "Skip"))
                    .put("url", new JSONObject().put("type", "phone")
                            .put("value", PAGES + "bind-phone.html#uid=" + account.uid))));
        }
        return answer;
    }

    private String newSession(Account account) {
        String state = UUID.randomUUID().toString().replace("-", "");
        sessions.put(state, account);
        return state;
    }

    /**
     * A login: a session's state logs its account in again; a login that asks for the login page
     * (top_bar) without one gets the page's addresses (607); other states are the start's saved
     * logins, answered as the start's endpoint answers them when there is one.
     */
    private JSONObject oauth(GameServer.Call call, GameServer.Endpoint saved) throws JSONException {
        Account account = sessions.get(call.param("state"));
        if (account != null) {
            return user(account, call.param("state"), false);
        }
        if (!"1".equals(call.param("top_bar"))) {
            return saved != null ? saved.answer(call) : answer(401, "The sign-in has expired");
        }
        String query = "?client_id=" + device(call).optString("GAME_KEY") + "&usernames=" + call.param("usernames");
        return answer(607, "Please log in")
                .put("login_url", PAGES + "oauth-page.html" + query)
                .put("login_url_backup", "https://lct-m.sdk-api.example/openapi/oauth-page.html" + query)
                .put("login_url_phone", PAGES + "oauth-page.html" + query + "&by=phone")
                .put("login_url_backup_phone", "https://lct-m.sdk-api.example/openapi/oauth-page.html" + query + "&by=phone");
    }

    /** A web page of the server (the login page, the bind-phone page). */
    private JSONObject page(GameServer.Call call) throws JSONException {
        return answer(200, call.path);
    }

    /**
     * The login page's callback, with the account it signed in: the account is made at its first
     * sign-in. A sign-in of an account set for the web check must pass it; one after a wrong password
     * must pass a captcha (a slider, a click captcha after three), and one from a device the account
     * has not used must pass an SMS check.
     */
    private JSONObject callback(GameServer.Call call) throws JSONException {
        String name = call.param("username");
        if (name.isEmpty()) {
            return answer(10001, "Enter an account");
        }
        String udid = deviceId(call);
        Account account = accounts.get(name);
        boolean fresh = account == null;
        if (fresh) {
            account = new Account(String.valueOf(20001 + accounts.size()), name, call.param("password"));
            account.devices.add(udid);
            accounts.put(name, account);
        } else if (!account.password.equals(call.param("password"))) {
            account.failures++;
            return answer(10002, "Wrong password");
        }
        JSONObject check = verification(call, account, udid);
        return check != null ? check : signIn(account, udid, fresh);
    }

    private JSONObject signIn(Account account, String udid, boolean fresh) throws JSONException {
        account.failures = 0;
        account.devices.add(udid);
        return user(account, newSession(account), fresh);
    }

    /** The check a sign-in must pass first, or null when it has passed it or needs none. */
    private JSONObject verification(GameServer.Call call, Account account, String udid) throws JSONException {
        JSONObject passed = captchas.passed(call.param("captcha"));
        if (WEB_CHECK_ACCOUNTS.contains(account.name)) {
            if (passed != null && "2".equals(passed.optString("type"))) {
                return null;
            }
            return answer(103, "Please pass the check").put("type", 2).put("url", captchas.webCheck()).put("ab_id", "A");
        }
        if (account.failures > 0) {
            if (passed != null && "0".equals(passed.optString("type"))) {
                return null;
            }
            String url = account.failures >= 3 ? Captchas.CLICK_URL : Captchas.SLIDER_URL;
            return answer(103, "Please pass the check").put("type", 0).put("url", url);
        }
        if (!account.devices.contains(udid)) {
            if (passed != null && "1".equals(passed.optString("type"))) {
                account.phone = passed.optString("phone");
                return null;
            }
            return answer(101, "New device: please verify by SMS").put("type", 1)
                    .put("user", new JSONObject().put("uid", account.uid).put("username", account.name));
        }
        return null;
    }

    /**
     * The token exchange of the game box and the carriers' login: a refresh token that this server
     * issued to a session logs its account in on this device.
     */
    private JSONObject refresh(GameServer.Call call) throws JSONException {
        String token = call.param("refresh_token");
        Account account = token.startsWith("rt-") ? sessions.get(token.substring(3)) : null;
        if (account == null || !account.uid.equals(device(call).optString("UID"))) {
            return answer(10003, "The authorization is invalid");
        }
        return signIn(account, deviceId(call), false);
    }

    /** Logout: the session's state no longer stands for its account. */
    private JSONObject logout(GameServer.Call call) throws JSONException {
        Account account = sessions.remove(call.param("state"));
        return account == null ? answer(401, "Not logged in") : ok(new JSONObject().put("uid", account.uid));
    }

    /** The notice of a changed agreement, for a player who agreed to another version or to none. */
    private static JSONObject protocolNotice(GameServer.Call call) throws JSONException {
        if (PROTOCOL.equals(call.param("protocol"))) {
            return answer(200, "The user agreement is agreed");
        }
        return ok(new JSONObject().put("title", "The user agreement has changed")
                .put("content", "Please read the new user agreement, version " + PROTOCOL + ".")
                .put("read", "I have read the new user agreement.")
                .put("buttons", new JSONArray().put(button("Disagree", "cancel")).put(button("Agree", "ok"))));
    }

    private static JSONObject protocolAgree(GameServer.Call call) throws JSONException {
        return ok(new JSONObject().put("protocol", call.param("protocol")).put("uid", call.param("uid")));
    }

    /**
     * The activation check before play: a logged-in player may play; a device not activated yet
     * must check for the game box first.
     */
    private JSONObject activationCheck(GameServer.Call call) throws JSONException {
        if (!sessions.containsKey(call.param("state"))) {
            return ok(new JSONObject().put("allow", false).put("need_check", true).put("countdown", 5000)
                    .put("config", new JSONObject().put("content", "Log in to activate the game.")
                            .put("buttons", new JSONArray().put(button("OK", "close")))));
        }
        String udid = deviceId(call);
        return ok(new JSONObject().put("allow", true).put("need_check", !activated.contains(udid)));
    }

    private JSONObject activated(GameServer.Call call) throws JSONException {
        String udid = deviceId(call);
        activated.add(udid);
        return ok(new JSONObject().put("udid", udid));
    }

    /**
     * The one-key login's settings for the app that asks (clientId): the carriers' app ids and the
     * order in which to try them, sealed as the SDK opens them (DES/CBC, Base64) under this server's
     * own key. The SDK in this tree opens them with a blank key, so it reads no carrier from them.
     */
    private static JSONObject oneKeyConfig(GameServer.Call call) throws JSONException {
        JSONObject settings = new JSONObject().put("client", call.param("clientId"))
                .put("app", new JSONObject()).put("provider", new JSONObject()).put("newerCheck", new JSONArray());
        try {
            javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec("srv-key!".getBytes("UTF-8"), "DES"),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            String sealed = java.util.Base64.getEncoder().encodeToString(des.doFinal(settings.toString().getBytes("UTF-8")));
            return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject().put("config", sealed));
        } catch (java.security.GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new JSONException(e.toString());
        }
    }

    /** The anti-addiction watch's beat at login: the session's player may play on. */
    private JSONObject heartbeat(GameServer.Call call) throws JSONException {
        boolean known = false;
        for (Account account : sessions.values()) {
            known |= account.uid.equals(call.param("uid"));
        }
        if (!known) {
            return answer(401, "Not logged in");
        }
        return ok(new JSONObject().put("token", "hb-" + call.param("uid")).put("interval", 60));
    }
}
