package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server's user-center endpoints (part of {@link GameServer}): the float
 * ball's red dot, delayed coupon, bonus prompt and complaint messages; the service pages it hands
 * out (game-geturl); the start-up popups after login (start-up ads and their images, the
 * complaint notice, the game-box VIP notice and the two coupon offers); and the pay config. Each
 * answer is built from the request's params (the user's state and uid, the game key), and the
 * server keeps what it has handed to each user while it runs: when a user's delayed coupon was
 * first asked for, and which coupon offers the user has seen (sent back by the SDK as "connects").
 * It also counts the SDK's stats (click events, update steps).
 */
final class UserCenterApi {
    /** Seconds of play before a user's delayed coupon can be received. */
    static final int COUPON_DELAY = 600;
    static final String PAGES = "https://m.uc.example/";
    static final String IMAGES = "m.img.example";
    static final String GAME_BOX = "https://m.dl.example/gamebox/gamecenter.apk";
    /** The server's start, which names this run's bonus prompt: a user sees it once per run. */
    private final long started = System.currentTimeMillis() / 1000;
    private final Map<String, Long> delayAsked = new ConcurrentHashMap<>();

    void register(HttpServer http, Map<String, GameServer.Endpoint> endpoints) {
        GameServer.Endpoint conf = endpoints.get("conf.html");
        endpoints.put("conf.html", call -> conf(call, conf));
        GameServer.Endpoint labels = endpoints.get("label-index.html");
        endpoints.put("label-index.html", call -> label(call, labels));
        endpoints.put("game-reddot.html", this::redDot);
        endpoints.put("gbcoupon-delay.html", this::delayCoupon);
        endpoints.put("recommend-cunstomrecommend.html", this::recommend);
        endpoints.put("complaint-newinformation.html", this::newInformation);
        endpoints.put("game-geturl.html", this::gameUrl);
        endpoints.put("startupAd-index.html", this::startupAds);
        endpoints.put("complaint-notice.html", this::complaintNotice);
        endpoints.put("boxVip-notice.html", this::vipNotice);
        endpoints.put("gbcoupon-vipNew.html", call -> coupon(call, "vip"));
        endpoints.put("gbcoupon-getNew.html", call -> coupon(call, "new"));
        endpoints.put("pay-config.html", this::payConfig);
        endpoints.put("o.jpg", call -> stat(call, call.params.containsKey("event") ? "event" : "action"));
        endpoints.put("c.jpg", call -> stat(call, "mark"));
        http.createContext("/" + IMAGES + "/", this::image);
    }

    private static JSONObject answer(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static JSONObject ok(Object result) throws JSONException {
        return answer(200, "success").put("result", result);
    }

    private static JSONObject noUser() throws JSONException {
        return answer(401, "Not signed in");
    }

    /** The game key under either of the names the SDK sends it by, or in its device info. */
    private static String gameKey(GameServer.Call call) {
        return call.params.containsKey("game_key") ? call.param("game_key")
                : call.params.containsKey("gamekey") ? call.param("gamekey") : StartApi.device(call).optString("GAME_KEY");
    }

    /** The latest message of the user's complaints in this game. */
    private static String messageId(String state, String gameKey) {
        return gameKey + "-" + Math.abs((state + gameKey).hashCode() % 100000);
    }

    /**
     * The init config, with the user center's part: the float ball's page, the coupon page, the
     * customer-service page and the game box's download links and dialog texts.
     */
    private JSONObject conf(GameServer.Call call, GameServer.Endpoint init) throws JSONException {
        JSONObject answer = init.answer(call);
        JSONObject result = answer.optJSONObject("result");
        if (result != null) {
            String key = result.optJSONObject("game").optString("game_key");
            result.put("assist", new JSONObject().put("entry_url", PAGES + "uc/index.html?game_key=" + key))
                    .put("coupon", new JSONObject().put("url", PAGES + "coupon/index.html?game_key=" + key))
                    .put("customer_service", new JSONObject().put("url", PAGES + "service/index.html?game_key=" + key))
                    .put("game_box", new JSONObject().put("download_url", GAME_BOX)
                            .put("dialog", new JSONObject().put("title", "Get the game box")
                                    .put("content", "Switch accounts and get gifts in the game box.")
                                    .put("positive", "Later").put("negative", "Download"))
                            .put("fallback_dialog", new JSONObject().put("title", "Get the game box")
                                    .put("content", "This needs the game box.")
                                    .put("positive", "Later").put("negative", "Download")));
        }
        return answer;
    }

    /** The SDK's entry config (label sdk_enter_default): the game box to download; other labels go on. */
    private static JSONObject label(GameServer.Call call, GameServer.Endpoint others) throws JSONException {
        if (!"sdk_enter_default".equals(call.param("key"))) {
            return others != null ? others.answer(call) : answer(404, "No label " + call.param("key"));
        }
        return ok(new JSONObject().put("fallback_args", new JSONObject().put("url", GAME_BOX)
                .put("title", "Get the game box").put("positive_text", "Download").put("negative_text", "Later")));
    }

    /** The ball's red dot: the signed-in user has a message waiting. */
    private JSONObject redDot(GameServer.Call call) throws JSONException {
        return call.param("uid").isEmpty() ? noUser() : ok(true);
    }

    /** The user's delayed coupon: it can be received COUPON_DELAY seconds after the first ask. */
    private JSONObject delayCoupon(GameServer.Call call) throws JSONException {
        if (call.param("uid").isEmpty() || call.param("state").isEmpty()) {
            return noUser();
        }
        long now = System.currentTimeMillis() / 1000;
        Long first = delayAsked.putIfAbsent(call.param("uid") + "-" + gameKey(call), now);
        long left = COUPON_DELAY - (now - (first == null ? now : first));
        return ok(new JSONObject().put("time", Math.max(0, left)));
    }

    /** This run's bonus for the game: a gift page inside the user center. */
    private JSONObject recommend(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        String key = gameKey(call);
        return ok(new JSONObject().put("time", String.valueOf(started))
                .put("title", "A gift for " + key).put("content", "Open the user center to take it.")
                .put("url", PAGES + "uc/index.html?game_key=" + key + "#/gift").put("enterUc", true));
    }

    /** The id of the user's latest complaint message. */
    private JSONObject newInformation(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        return ok(new JSONObject().put("id", messageId(call.param("state"), gameKey(call))));
    }

    /** The service page of the type asked for, for the signed-in user. */
    private JSONObject gameUrl(GameServer.Call call) throws JSONException {
        String state = call.param("state");
        if (state.isEmpty()) {
            return noUser();
        }
        String game = gameKey(call);
        switch (call.param("type")) {
            case "complaintList":
                return ok(new JSONObject().put("title", "Messages")
                        .put("url", PAGES + "complaint/list.html?game_key=" + game + "&state=" + state));
            case "complaintAdd":
                return ok(new JSONObject().put("title", "Report a problem")
                        .put("url", PAGES + "complaint/add.html?game_key=" + game + "&state=" + state));
            default:
                return answer(404, "No page of type " + call.param("type"));
        }
    }

    /** One special-shaped ad for the user: an image on this server, opening a page of the game. */
    private JSONObject startupAds(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        String game = gameKey(call);
        String id = String.valueOf(Math.abs(game.hashCode() % 1000));
        JSONObject enter = new JSONObject().put("key", "startup_ad_" + id).put("action_type", "inner_link")
                .put("action_args", new JSONObject().put("title", "Event").put("url", PAGES + "event/" + id + ".html"));
        return ok(new JSONArray().put(new JSONObject().put("id", id).put("activity_id", id)
                .put("image", "https://" + IMAGES + "/startup/" + id + ".png").put("enter", enter)));
    }

    /** The complaint service's notice for the user; none (10605) without a user. */
    private JSONObject complaintNotice(GameServer.Call call) throws JSONException {
        String state = call.param("state");
        if (state.isEmpty()) {
            return answer(10605, "No notice");
        }
        return ok(new JSONObject().put("id", messageId(state, gameKey(call)))
                .put("title", "About your report").put("content", "Your report on " + gameKey(call) + " has an answer."));
    }

    /** The game box's VIP notice, with a button to the VIP page. */
    private JSONObject vipNotice(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        return ok(new JSONObject().put("title", "Game box VIP").put("tips", "VIP coupons are waiting for you")
                .put("content", new JSONArray().put("Coupons every month").put("A gift on your birthday"))
                .put("button", new JSONObject().put("name", "See VIP").put("url", PAGES + "vip/index.html")));
    }

    /**
     * A coupon offer ("vip" or "new") for the user, once: the answer's "connects" records the
     * offers shown, the SDK sends it back, and an offer already in it is not made again.
     */
    private JSONObject coupon(GameServer.Call call, String kind) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        JSONObject connects;
        try {
            connects = new JSONObject(call.param("connects"));
        } catch (JSONException e) {
            connects = new JSONObject();
        }
        if (connects.optBoolean(kind)) {
            return answer(10605, "No coupon").put("connects", connects);
        }
        connects.put(kind, true).put("cmd", new JSONObject().put("expire", System.currentTimeMillis() / 1000 + 86400));
        JSONObject coupon = new JSONObject().put("id", 7001).put("quota", 5).put("name", "5 off your next top-up")
                .put("desc", "For " + gameKey(call)).put("icon_type", 1).put("icon_title", "VIP");
        JSONObject config = new JSONObject().put("title", "vip".equals(kind) ? "Your VIP coupons" : "A coupon for you")
                .put("btn_ok", new JSONObject().put("name", "Take it").put("func", "close_get"))
                .put("btn_x", new JSONObject());
        JSONObject result = "vip".equals(kind)
                ? new JSONObject().put("coupons", new JSONArray().put(coupon)).put("config", config)
                : coupon.put("type", Integer.parseInt(call.param("type").isEmpty() ? "1" : call.param("type"))).put("config", config);
        return ok(result).put("connects", connects);
    }

    /** A stat (a click event, a reported action, or a mark of the update's steps) is counted for the game. */
    private static JSONObject stat(GameServer.Call call, String name) throws JSONException {
        if (call.param(name).isEmpty()) {
            return answer(400, "No " + name);
        }
        return ok(new JSONObject().put(name, call.param(name)).put("game_key", call.param("game_key")));
    }

    /** The game's pay settings. */
    private JSONObject payConfig(GameServer.Call call) throws JSONException {
        if (call.param("state").isEmpty()) {
            return noUser();
        }
        String key = gameKey(call);
        return ok(new JSONObject().put("pay", new JSONObject().put("pay_order_lifetime", 48)
                .put("game_union", "union-" + key).put("cy_name", "coins").put("cy_rate", 10)
                .put("customer_tel", "400-000-0000").put("customer_qq", "10000")));
    }

    /** An image: a PNG of one colour, the colour taken from its name; other files are not here. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".png")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        int colour = 0xFF000000 | (path.hashCode() & 0xFFFFFF);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png.toByteArray());
        }
    }
}
