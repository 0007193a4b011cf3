package cn.m4399.operate.provider;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's init state, built by InitFlow from the server's three start-up replies and read
 * through DeviceManager.getInitState(). Every part exists from construction, so a missing key
 * leaves its default (false, 0 or "").
 * <p>
 * conf.html (parsed here; success needs code 200 and a non-empty "result"):
 * <pre>
 * {"code": 200, "message": "", "result": {
 *   "game": {"client_id": "", "game_id": 0, "game_name": "", "game_key": "", "team": "",
 *            "box_id": 0, "forum_id": 0, "circle_id": 0},
 *   "third_party_key": "",
 *   "settings": {"cache_timeout": 5, "timer_interval": 10, "action_url": "", "heartbeat": 60},
 *   "abnormal_check": {"enabled": false, "interval": 300},
 *   "anti_addiction": {"heartbeat_interval": 60, "max_retries": 0, "retry_delay": 5, "ptid": "",
 *                      "sign_required": false, "sign_secret": "", "usage_clash": false},
 *   "retry_dialog": {"enabled": false, "max_count": 0, "title": "", "message": "",
 *                    "buttons": [{"text": "", "action": "retry|exit_popup|kill_process"}]},
 *   "notice": {"enabled": false, "required": false, "title": "", "content": "", "extra": ""},
 *   "agreement": {"protocol": ""},
 *   "activation": {"enabled": false, "check_game_box": false, "message": "", "button": ""},
 *   "assist": {"entry_url": ""}, "coupon": {"url": ""}, "customer_service": {"url": ""},
 *   "cloud": {"gift_id": 0, "post_category_id": 0}, "game_box": {"download_url": ""},
 *   "options": {"show_intercept": false, "dismiss_on_any_login": false,
 *               "expose_id_card_state": false}}}
 * </pre>
 * func-switch.html (setFuncSwitch; success needs code 200 and a non-empty "result"), one JSON
 * boolean per feature:
 * <pre>
 * {"code": 200, "result": {"assist": true, "comment": true, "pay": true, "upgrade": true,
 *   "pad_verify": false, "privacy": true, "login_flow": false, "customer_service": true,
 *   "account_switch": true, "game_box_first": false, "game_box_oauth": false}}
 * </pre>
 * conf-init.html (read by InitFlow; its "sdk_check" comes here through setSdkCheck):
 * <pre>
 * {"code": 200, "env_encrypt": 0, "sdk_check": {"show_dialog": false, "header": "",
 *   "base_anchor": ""}}
 * </pre>
 * Callers reach one value under several names; each value is held once, and the other names are
 * the same object.
 */
public class AppConfig2 implements JsonResponse {
    public final GameInfo gameInfo = new GameInfo();
    /**
     * Aliases of gameInfo, not copies. A write through any of these names shows through all of
     * them.
     */
    public final GameInfo appInfo = gameInfo, gameConfig = gameInfo, clientInfo = gameInfo,
            communityInfo = gameInfo;
    /**
     * gameInfo again, seen through a narrower type.
     */
    public final ClientAttrs clientAttrs = gameInfo;
    public final GameAttrs gameAttrs = gameInfo;
    /**
     * These are separate objects from gameInfo. Only parse keeps them equal to the matching
     * gameInfo fields; a later write to either side is not mirrored.
     */
    public final StringId client = new StringId(), team = new StringId();
    public final IntId game = new IntId();
    public final KeyConfig config = new KeyConfig();
    /**
     * Plain strings copied by parse. Changing one leaves the others and gameInfo unchanged.
     */
    public String appKey = "", gameKey = "", appId = "";

    public final ConfigPayload payload = new ConfigPayload();
    /**
     * The same object as payload.
     */
    public final ConfigPayload settings = payload;
    public final AbnormalCheckConfig abnormalCheck = new AbnormalCheckConfig();
    public final AntiAddictionConfig antiAddiction = new AntiAddictionConfig();
    /**
     * The same object as antiAddiction.
     */
    public final AntiAddictionConfig antiConfig = antiAddiction;
    public final RetryDialogConfig retryDialog = new RetryDialogConfig();
    public final NoticeConfig dialog = new NoticeConfig();
    public final AgreementConfig agreement = new AgreementConfig();
    public final ActivationConfig activation = new ActivationConfig();
    public final CloudInfo cloudInfo = new CloudInfo();
    public final GameBoxConfig gameBoxConfig = new GameBoxConfig();
    public final Options switches = new Options();
    /**
     * All three names are the same object as switches. Both parse and setFuncSwitch write into it.
     */
    public final Options switchInfo = switches, loginOptions = switches, userOptions = switches;

    public final AssistConfig assistConfig = new AssistConfig();
    public final CustomerServiceEntry customerService = new CustomerServiceEntry();
    /**
     * A second entry of its own, not an alias of customerService. setFuncSwitch never sets its
     * enabled flag.
     */
    public final CustomerServiceEntry couponConfig = new CustomerServiceEntry();
    public final Switch comment = new Switch(), payConfig = new Switch(), upgrade = new Switch(),
            padVerify = new Switch(), privacy = new Switch(), loginFlow = new Switch();

    /**
     * The integration self-check's settings (conf-init's "sdk_check"), handed to SdkLint.
     */
    public final LintConfig channel = new LintConfig();

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JsonChecker()
                .addValueCheck(200, "code")
                .addNotEmptyCheck("result")
                .check(body);
    }

    /** Reads the reply's "result" object, which the response parser hands over. */
    @Override
    public void parse(JSONObject result) {

        // child never returns null, so a missing section yields an empty object. Every opt call
        // below then gives its default instead of throwing.
        JSONObject g = child(result, "game");
        // One value goes into every field of the chain. The same holds for the chains below.
        gameInfo.clientId = client.id = appId = g.optString("client_id");
        gameInfo.gameId = game.id = g.optInt("game_id");
        gameInfo.gameName = gameInfo.name = g.optString("game_name");
        gameInfo.key = config.gameKey = appKey = gameKey = g.optString("game_key");
        gameInfo.team = team.id = g.optString("team");
        gameInfo.boxId = g.optInt("box_id");
        gameInfo.forumId = gameInfo.forumsId = g.optInt("forum_id");
        gameInfo.circleId = gameInfo.gamehubId = g.optInt("circle_id");
        config.thirdPartyKey = result.optString("third_party_key");

        JSONObject s = child(result, "settings");
        // These defaults apply only when a key is missing or not a number. Before parse runs, the
        // fields hold 0.
        payload.cacheTimeout = s.optInt("cache_timeout", 5);
        payload.timerInterval = s.optInt("timer_interval", 10);
        payload.actionUrl = s.optString("action_url");
        payload.heartbeatSecs = s.optInt("heartbeat", 60);

        JSONObject a = child(result, "abnormal_check");
        abnormalCheck.enabled = a.optBoolean("enabled");
        // The default is 300 seconds when "interval" is missing.
        abnormalCheck.intervalSecs = a.optInt("interval", 300);

        JSONObject anti = child(result, "anti_addiction");
        antiAddiction.heartbeatInterval = anti.optInt("heartbeat_interval", 60);
        antiAddiction.maxRetries = anti.optInt("max_retries");
        antiAddiction.retryDelaySeconds = anti.optInt("retry_delay", 5);
        antiAddiction.ptid = anti.optString("ptid");
        antiAddiction.signRequired = anti.optBoolean("sign_required");
        antiAddiction.signSecret = anti.optString("sign_secret");
        antiAddiction.usageClash = anti.optBoolean("usage_clash");

        JSONObject r = child(result, "retry_dialog");
        retryDialog.enabled = r.optBoolean("enabled");
        retryDialog.maxCount = r.optInt("max_count");
        retryDialog.title = r.optString("title");
        retryDialog.message = r.optString("message");
        // An absent "buttons" stays null, which the dialog treats apart from an empty array.
        JSONArray buttons = r.optJSONArray("buttons");
        // A reply without "buttons" leaves any array from an earlier parse in place.
        if (buttons != null) {
            // The array has exactly as many buttons as the reply.
            retryDialog.buttons = new RetryDialogConfig.Button[buttons.length()];
            for (int i = 0; i < buttons.length(); i++) {
                // An element that is not an object becomes a button with empty text and an empty
                // action.
                JSONObject b = child(buttons.optJSONObject(i), null);
                retryDialog.buttons[i] = new RetryDialogConfig.Button(
                        b.optString("text"), b.optString("action"));
            }
        }

        JSONObject n = child(result, "notice");
        dialog.enabled = n.optBoolean("enabled");
        dialog.required = n.optBoolean("required");
        dialog.title = n.optString("title");
        dialog.content = n.optString("content");
        dialog.extra = n.optString("extra");

        agreement.protocol = child(result, "agreement").optString("protocol");

        JSONObject act = child(result, "activation");
        activation.enabled = act.optBoolean("enabled");
        activation.checkGameBox = act.optBoolean("check_game_box");
        activation.message = act.optString("message");
        activation.button = act.optString("button");

        assistConfig.entryUrl = child(result, "assist").optString("entry_url");
        couponConfig.url = child(result, "coupon").optString("url");
        customerService.url = child(result, "customer_service").optString("url");
        gameBoxConfig.downloadUrl = child(result, "game_box").optString("download_url");
        // This is an empty object when "game_box" is missing, never null.
        gameBoxConfig.json = child(result, "game_box");

        JSONObject c = child(result, "cloud");
        cloudInfo.giftId = c.optInt("gift_id");
        cloudInfo.postCategoryId = c.optInt("post_category_id");

        JSONObject o = child(result, "options");
        switches.showIntercept = o.optBoolean("show_intercept");
        switches.dismissOnAnyLogin = o.optBoolean("dismiss_on_any_login");
        switches.exposeIdCardState = o.optBoolean("expose_id_card_state");
    }

    /**
     * Applies the func-switch reply's switches (its "result" object, as the parser hands it over).
     */
    public void setFuncSwitch(JSONObject reply) {
        // A null reply, or a missing key, turns the switch off. Every call overwrites all eleven
        // switches.
        JSONObject f = child(reply, null);
        assistConfig.enabled = f.optBoolean("assist");
        comment.enabled = f.optBoolean("comment");
        payConfig.enabled = f.optBoolean("pay");
        upgrade.enabled = f.optBoolean("upgrade");
        padVerify.enabled = f.optBoolean("pad_verify");
        privacy.enabled = f.optBoolean("privacy");
        loginFlow.enabled = f.optBoolean("login_flow");
        customerService.enabled = f.optBoolean("customer_service");
        // These three go into the shared Options object, next to the ones parse sets from
        // "options".
        switches.accountSwitchable = f.optBoolean("account_switch");
        switches.gameBoxFirst = f.optBoolean("game_box_first");
        switches.gameBoxOauth = f.optBoolean("game_box_oauth");
    }

    /**
     * Applies conf-init's "sdk_check" object.
     */
    public void setSdkCheck(JSONObject sdkCheck) {
        // A null object resets the check to no dialog and empty strings.
        JSONObject l = child(sdkCheck, null);
        channel.showDialog = l.optBoolean("show_dialog");
        channel.header = l.optString("header");
        channel.baseAnchor = l.optString("base_anchor");
    }

    /**
     * The named child object, or an empty one; a null key returns the object itself or an empty
     * one.
     */
    private static JSONObject child(JSONObject json, String key) {
        // A null json is tested first. A null key returns json itself; otherwise the named child
        // is returned, and a non-object value there counts as missing.
        JSONObject value = json == null ? null : key == null ? json : json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    public static class GameAttrs {
        public int boxId, forumId, circleId;
    }

    public static class ClientAttrs extends GameAttrs {
        public String clientId = "", team = "";
    }

    /**
     * The game as the server knows it. forumsId, gamehubId and name repeat forumId, circleId and
     * gameName under the names that the game-box intents use.
     */
    public static class GameInfo extends ClientAttrs {
        /**
         * forumsId and gamehubId get the same values as forumId and circleId in parse.
         */
        public int gameId, forumsId, gamehubId;
        public String gameName = "", name = "", key = "";
    }

    public static class StringId {
        public String id = "";
    }

    public static class IntId {
        public int id;
    }

    public static class KeyConfig {
        public String gameKey = "", thirdPartyKey = "";
    }

    /**
     * Timings in seconds: the foreground cache and timer period, and the app-state heartbeat that
     * goes to actionUrl.
     */
    public static class ConfigPayload {
        /**
         * These are 0 until parse runs. Parse then fills in 5, 10 and 60 when a key is missing.
         */
        public int cacheTimeout, timerInterval, heartbeatSecs;
        public String actionUrl = "";
    }

    public static class AbnormalCheckConfig {
        public boolean enabled;
        public int intervalSecs;
    }

    public static class AntiAddictionConfig {
        /**
         * These are 0 until parse runs. Parse then sets 60 and 5 for missing keys; maxRetries
         * stays 0.
         */
        public int heartbeatInterval, maxRetries, retryDelaySeconds;
        public String ptid = "", signSecret = "";
        public boolean signRequired, usageClash;
    }

    public static class RetryDialogConfig {
        public boolean enabled;
        public int maxCount;
        public String title = "", message = "";
        /**
         * This stays null until a reply carries a "buttons" array.
         */
        public Button[] buttons;

        public static class Button {
            public final String text, action;

            Button(String text, String action) {
                this.text = text;
                this.action = action;
            }
        }
    }

    public static class NoticeConfig {
        public boolean enabled, required;
        public String title = "", content = "", extra = "";
    }

    public static class AgreementConfig {
        public String protocol = "";
    }

    public static class ActivationConfig {
        /**
         * Package-private; code outside this package reads it through isEnabled().
         */
        boolean enabled;
        public boolean checkGameBox;
        public String message = "", button = "";

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class CloudInfo {
        public int giftId, postCategoryId;
    }

    public static class GameBoxConfig {
        public String downloadUrl = "";
        /** The whole "game_box" object, for GameCenterUpdater's UpdateInfo. */
        public JSONObject json = new JSONObject();
    }

    public static class Options {
        public boolean gameBoxFirst, gameBoxOauth, accountSwitchable;
        public boolean showIntercept, dismissOnAnyLogin, exposeIdCardState;
    }

    public static class Switch {
        public boolean enabled;
    }

    public static class AssistConfig extends Switch {
        public String entryUrl = "";
    }

    public static class CustomerServiceEntry extends Switch {
        public String url = "";
    }

    public static class LintConfig {
        public boolean showDialog;
        public String header = "", baseAnchor = "";
    }
}
