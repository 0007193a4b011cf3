package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's comment-prompt endpoints (part of {@link GameServer}): whether the
 * player has commented on the game in the game box (comment-check), and the prompt's config
 * (comment: its seconds, its daily and total limits, its text and buttons). The player is the uid
 * in the request's device info, signed in when the request has a state. The host, which plays the
 * game box, tells it who has commented ({@link #commented}). func-switch's "comment" is on for
 * {@link #GAME} and {@link #BARE_GAME} only.
 */
public final class CommentApi {
    /** The game whose players are asked for a comment. */
    public static final String GAME = "comment_game";
    /** A game whose prompt config has neither of its sections (auto, manual). */
    public static final String BARE_GAME = "comment_bare_game";
    /** Seconds of play before the prompt. */
    public static final int CYCLE = 3;
    private final Set<String> commented = ConcurrentHashMap.newKeySet();

    void register(Map<String, GameServer.Endpoint> endpoints) {
        AccountApi.SWITCHES.put(GAME, "{comment: true}");
        AccountApi.SWITCHES.put(BARE_GAME, "{comment: true}");
        endpoints.put("comment-check.html", this::check);
        endpoints.put("comment.html", CommentApi::config);
    }

    /** The player has commented on the game in the game box. */
    public void commented(String uid, String gameKey) {
        commented.add(uid + "/" + gameKey);
    }

    /** "result" true once the signed-in player has commented on the request's game. */
    private JSONObject check(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return AccountApi.answer(401, "Not signed in");
        }
        JSONObject device = AccountApi.device(call);
        boolean done = commented.contains(device.optString("UID") + "/" + device.optString("GAME_KEY"));
        return AccountApi.answer(200, done ? "Commented" : "No comment yet").put("result", done);
    }

    /** The prompt for the signed-in player: after CYCLE seconds, three times a day, three days in all. */
    private static JSONObject config(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return AccountApi.answer(401, "Not signed in");
        }
        String game = AccountApi.device(call).optString("GAME_KEY");
        JSONObject prompt = new JSONObject().put("cycle", CYCLE).put("times", 3).put("total_times", 3)
                .put("content", "Enjoying " + game + "? Tell other players in the game box.").put("btn_x", new JSONObject())
                .put("buttons", new JSONArray().put(AccountApi.button("Comment", "comment"))
                        .put(AccountApi.button("Do not ask again", "never")).put(AccountApi.button("Play on", "again")));
        JSONObject result = new JSONObject().put("comment", new JSONObject()
                .put("not_comment", "No comment yet").put("comment_success", "Thanks for your comment"));
        return AccountApi.ok(BARE_GAME.equals(game) ? result : result.put("auto", prompt));
    }
}
