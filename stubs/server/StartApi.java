package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's start-up endpoints (part of {@link GameServer}): the SDK's init
 * config (conf-init, func-switch, conf), the update check, the app-state reports and the check of
 * a saved login (oauth). Each answer is built from the request's device info ("data" or "device",
 * the JSON the SDK sends) in the shape the SDK's parser reads.
 */
final class StartApi {
    private static final String API = "https://m.sdk-api.example/openapiv2/";
    /** The games, by key, whose self-check shows its dialog (set by the host). */
    static final Set<String> SELF_CHECK_GAMES = ConcurrentHashMap.newKeySet();

    private StartApi() {
    }

    static void register(Map<String, GameServer.Endpoint> endpoints) {
        endpoints.put("conf-init.html", StartApi::confInit);
        endpoints.put("func-switch.html", StartApi::funcSwitch);
        endpoints.put("conf.html", StartApi::conf);
        endpoints.put("check-upgrade.html", StartApi::checkUpgrade);
        endpoints.put("app-state.html", StartApi::appState);
        // The newest login state of each user: an older one was signed in elsewhere since.
        Map<String, String> newest = new ConcurrentHashMap<>();
        endpoints.put("oauth.html", call -> oauth(call, newest));
        endpoints.put("oauth-abnormalCheck.html", call -> abnormalCheck(call, newest));
    }

    /** The device info that the SDK sends with a request, or an empty object. */
    static JSONObject device(GameServer.Call call) {
        String json = call.params.containsKey("data") ? call.param("data") : call.param("device");
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject refuse(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** The first step of init: whether the device info is sent encrypted, and the self-check's dialog and texts. */
    private static JSONObject confInit(GameServer.Call call) throws JSONException {
        String key = device(call).optString("GAME_KEY");
        if (key.isEmpty()) {
            return refuse(403, "No game key");
        }
        return new JSONObject().put("code", 200).put("message", "success").put("env_encrypt", 0)
                .put("sdk_check", new JSONObject().put("show_dialog", SELF_CHECK_GAMES.contains(key))
                        .put("header", "SDK self-check").put("base_anchor", "integration-guide"));
    }

    /** The features this server serves the game: updates and the pad purchase check among them. */
    private static JSONObject funcSwitch(GameServer.Call call) throws JSONException {
        if (device(call).optString("GAME_KEY").isEmpty()) {
            return refuse(403, "No game key");
        }
        return new JSONObject().put("code", 200).put("message", "success").put("result", new JSONObject()
                .put("assist", true).put("comment", false).put("pay", true).put("upgrade", true)
                .put("pad_verify", true).put("privacy", false).put("login_flow", false)
                .put("customer_service", false).put("account_switch", true)
                .put("game_box_first", false).put("game_box_oauth", false));
    }

    /** The game's config: the game the key names, timings, where app states go, the agreement's version. */
    private static JSONObject conf(GameServer.Call call) throws JSONException {
        String key = device(call).optString("GAME_KEY");
        if (key.isEmpty()) {
            return refuse(403, "No game key");
        }
        int id = Math.abs(key.hashCode() % 100000);
        return new JSONObject().put("code", 200).put("message", "success").put("result", new JSONObject()
                .put("game", new JSONObject().put("client_id", "client-" + id).put("game_id", id)
                        .put("game_name", "Game " + id).put("game_key", key).put("team", ""))
                .put("settings", new JSONObject().put("cache_timeout", 5).put("timer_interval", 10)
                        .put("action_url", API + "app-state.html").put("heartbeat", 60))
                .put("abnormal_check", new JSONObject().put("enabled", true).put("interval", 300))
                .put("notice", new JSONObject().put("enabled", false).put("required", false))
                .put("agreement", new JSONObject().put("protocol", "1"))
                .put("anti_addiction", AntiApi.initConfig(key)).put("retry_dialog", AntiApi.retryDialog()));
    }

    /** No update: the device's game version is the latest this server has. */
    private static JSONObject checkUpgrade(GameServer.Call call) throws JSONException {
        return refuse(10501, "Version " + device(call).optString("GAME_VERSION") + " is the latest");
    }

    /** An app state (launch, foreground, background, heartbeat) is taken. */
    private static JSONObject appState(GameServer.Call call) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "success")
                .put("result", new JSONObject().put("action", call.param("action")));
    }

    /** A saved login: its state stands for the device's user, and no state for none. */
    private static JSONObject oauth(GameServer.Call call, Map<String, String> newest) throws JSONException {
        String state = call.param("state");
        String uid = device(call).optString("UID");
        if (state.isEmpty() || uid.isEmpty()) {
            return refuse(401, "The sign-in has expired");
        }
        newest.put(uid, state);
        return new JSONObject().put("code", 200).put("message", "success").put("state", state)
                .put("uid", uid).put("username", "user" + uid).put("nick", "Player " + uid).put("access_token", "at-" + state)
                .put("phone_bound", 1).put("id_checked_real", true).put("idcard_state", 1)
                .put("validateState", 1);
    }

    /** A session whose user has signed in elsewhere since ends after a countdown (code 105). */
    private static JSONObject abnormalCheck(GameServer.Call call, Map<String, String> newest) throws JSONException {
        String state = newest.get(device(call).optString("UID"));
        if (state == null || state.equals(call.param("state"))) {
            return new JSONObject().put("code", 200).put("message", "success");
        }
        return new JSONObject().put("code", 105).put("message", "signed in elsewhere").put("result", new JSONObject()
                .put("content", "Your account has signed in on another device.").put("btn_ok", "OK").put("time", 30));
    }
}
