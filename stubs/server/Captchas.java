package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game server's captcha service (part of {@link GameServer}, through
 * {@link AccountApi}): the jigsaw slider, the click-point picture, the web check's page, the picture
 * code before an SMS, and the SMS code itself. Each check it passes gives a one-time proof that the
 * login takes as its "captcha" param (the web check's: the rid in its page's address). What a
 * picture shows and what is texted to a phone are kept in {@link #SHOWN} and {@link #TEXTS}, for
 * the host that plays the player reading the screen or the phone.
 */
public final class Captchas {
    static final String SLIDER_URL = "https://gateway.example/captcha/jigsaw-get.html";
    static final String CLICK_URL = "https://gateway.example/captcha/click-get.html";
    static final String WEB_URL = "https://gateway.example/captcha/web-check.html";
    /** What each picture shows, the latest last: the slider's gap in percent of the way, the click
     * picture's points in its 544 x 306 frame as [[x, y], ...], or a picture code's text. */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();
    /** The codes texted to each phone number, the latest last. */
    public static final Map<String, List<String>> TEXTS = new ConcurrentHashMap<>();

    private final Random random = new Random();
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> proofs = new HashMap<>();

    void register(Map<String, GameServer.Endpoint> endpoints) {
        endpoints.put("jigsaw-get.html", this::sliderPicture);
        endpoints.put("jigsaw-check.html", this::sliderCheck);
        endpoints.put("click-get.html", this::clickPicture);
        endpoints.put("click-check.html", this::clickCheck);
        endpoints.put("oauth-captcha.html", this::smsCaptcha);
        endpoints.put("oauth-smPhoneSms.html", this::sendSms);
        endpoints.put("oauth-doPhoneValidate.html", this::validatePhone);
    }

    /** The proof of a passed check that a login sends, or null when it proves nothing. Used once. */
    JSONObject passed(String captcha) {
        try {
            JSONObject sent = new JSONObject(captcha);
            JSONObject proof = "1".equals(sent.optString("type"))
                    ? proofs.remove("sms:" + sent.optString("phone") + ":" + sent.optString("sms_code"))
                    : proofs.remove("2".equals(sent.optString("type")) ? "rid:" + sent.optString("rid")
                            : sent.optString("v_token"));
            return proof;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A web check's page, with the request id (rid) that its script hands back once it is passed. */
    String webCheck() throws JSONException {
        String rid = UUID.randomUUID().toString().replace("-", "");
        proofs.put("rid:" + rid, new JSONObject().put("type", "2"));
        return WEB_URL + "?rid=" + rid;
    }

    private String newId(String answer) {
        String id = UUID.randomUUID().toString().replace("-", "");
        answers.put(id, answer);
        SHOWN.add(answer);
        return id;
    }

    private static String png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage picture(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private JSONObject proof(JSONObject verification) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        proofs.put(token, verification.put("type", "0"));
        return new JSONObject().put("code", 100).put("message", "Passed").put("result", new JSONObject().put("token", token));
    }

    /** A slider picture: a background with a dark gap, and the piece on the top third of its image. */
    private JSONObject sliderPicture(GameServer.Call call) throws JSONException {
        int gap = 20 + random.nextInt(60);
        BufferedImage background = picture(272, 153, new Color(90, 150, 210));
        Graphics2D g = background.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(gap * (272 - 40) / 100, 50, 40, 40);
        g.dispose();
        BufferedImage piece = picture(40, 153, Color.WHITE);
        return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject()
                .put("img", png(piece)).put("img2", png(background)).put("captchaId", newId(String.valueOf(gap))));
    }

    /** The slider's answer, {"x": percent} sealed as the SDK seals it, must meet the gap. */
    private JSONObject sliderCheck(GameServer.Call call) throws JSONException {
        String gap = answers.remove(call.param("captchaId"));
        if (gap == null) {
            return AccountApi.answer(102, "The picture has expired");
        }
        int x = new JSONObject(open(call.param("v"))).optInt("x", -100);
        if (Math.abs(x - Integer.parseInt(gap)) > 3) {
            return AccountApi.answer(101, "Not quite: try again");
        }
        return proof(new JSONObject().put("captcha_id", call.param("captchaId")));
    }

    private static String open(String sealed) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            SecretKeySpec key = new SecretKeySpec(md5.digest("df0a5f98c337de97".getBytes("UTF-8")), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("79c83220d9974edf".getBytes("UTF-8")));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(sealed)), "UTF-8");
        } catch (Exception e) {
            return "{}";
        }
    }

    private static final String SIGNS = "ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** A click picture with three characters to tap in order, at places of its 544 x 306 frame. */
    private JSONObject clickPicture(GameServer.Call call) throws JSONException {
        BufferedImage image = picture(544, 306, new Color(240, 220, 160));
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        JSONArray points = new JSONArray();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            int x = 60 + i * 170 + random.nextInt(80);
            int y = 60 + random.nextInt(200);
            String sign = String.valueOf(SIGNS.charAt(random.nextInt(SIGNS.length())));
            g.drawString(sign, x, y);
            points.put(new JSONArray().put(x).put(y));
            text.append(i == 0 ? "" : " ").append(sign);
        }
        g.dispose();
        return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject()
                .put("img", png(image)).put("text", text).put("captchaId", newId(points.toString())));
    }

    /** The taps, {"w":544,"h":306,"c":[{"x":..,"y":..}, ...]}, must each land near its character. */
    private JSONObject clickCheck(GameServer.Call call) throws JSONException {
        String shown = answers.remove(call.param("captchaId"));
        if (shown == null) {
            return AccountApi.answer(102, "The picture has expired");
        }
        JSONArray points = new JSONArray(shown);
        JSONArray taps = new JSONObject(call.param("v")).optJSONArray("c");
        boolean hit = taps != null && taps.length() == points.length();
        for (int i = 0; hit && i < taps.length(); i++) {
            JSONObject tap = taps.getJSONObject(i);
            hit = Math.abs(tap.optInt("x") - points.getJSONArray(i).getInt(0)) <= 20
                    && Math.abs(tap.optInt("y") - points.getJSONArray(i).getInt(1)) <= 20;
        }
        if (!hit) {
            return AccountApi.answer(101, "Tap the characters in order");
        }
        return proof(new JSONObject().put("captcha_id", call.param("captchaId")));
    }

    /** A phone number as the SDK sends it: "TiXOU", its Base64, and "==". */
    private static String phone(GameServer.Call call) {
        String sent = call.param("phone");
        if (!sent.startsWith("TiXOU") || !sent.endsWith("==")) {
            return "";
        }
        String number = new String(Base64.getMimeDecoder().decode(sent.substring(5, sent.length() - 2).trim()));
        return number.matches("1\\d{10}") ? number : "";
    }

    private static JSONObject badPhone() throws JSONException {
        return AccountApi.answer(10211, "Not a phone number").put("config", new JSONObject()
                .put("content", "Enter an 11-digit phone number.")
                .put("buttons", new JSONArray().put(AccountApi.button("OK", "close"))));
    }

    /**
     * The SMS check's two steps that share this name: on the API host, whether a code may be texted
     * to the number (a picture code comes first); on the gateway, that picture code.
     */
    private JSONObject smsCaptcha(GameServer.Call call) throws JSONException {
        if (!"gateway.example".equals(call.host)) {
            return phone(call).isEmpty() ? badPhone() : AccountApi.answer(200, "Enter the picture's code");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(SIGNS.charAt(random.nextInt(SIGNS.length())));
        }
        BufferedImage image = picture(120, 40, Color.WHITE);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.drawString(code.toString(), 30, 25);
        g.dispose();
        return AccountApi.ok(new JSONObject().put("captcha_id", newId(code.toString())).put("image", png(image)));
    }

    /** Texts a code to the number once the picture code is right. */
    private JSONObject sendSms(GameServer.Call call) throws JSONException {
        String number = phone(call);
        if (number.isEmpty()) {
            return badPhone();
        }
        String code = answers.remove(call.param("captcha_id"));
        if (code == null || !code.equalsIgnoreCase(call.param("captcha_code"))) {
            return AccountApi.answer(10212, "Wrong picture code");
        }
        String sms = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(number, sms);
        TEXTS.computeIfAbsent(number, k -> new CopyOnWriteArrayList<>()).add(sms);
        return AccountApi.answer(200, "Code sent");
    }

    /** The code texted to the number proves the number: once. */
    private JSONObject validatePhone(GameServer.Call call) throws JSONException {
        String number = phone(call);
        String code = smsCodes.get(number);
        if (code == null || !code.equals(call.param("sms_code"))) {
            return AccountApi.answer(10213, "Wrong SMS code");
        }
        smsCodes.remove(number);
        proofs.put("sms:" + number + ":" + code, new JSONObject().put("type", "1").put("phone", number));
        return AccountApi.answer(200, "Phone verified");
    }
}
