/*
 * Shared part of the stand-ins for the carriers' one-key login SDKs (China Unicom's in
 * stubs/com/unicom/online/account/shield, China Telecom's in stubs/cn/com/chinatelecom/account/sdk,
 * China Mobile's in stubs/cn/m4399/operate): the carrier's side of a one-key login, worked out on
 * the device. A carrier knows the number of the SIM that asks over its network; here that is the
 * SIM's operator code and the line number the telephony service reports, so the host (the start,
 * a test) puts in the SIM it wants. The access code that a pre-login gives carries the number, its
 * expiry and a digest with the app's secret, so the game's server (its stand-in) can read the
 * number from it as a carrier's gateway would.
 */
package carrier;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public final class CarrierNetwork {
    /** How long an access code stays valid, in milliseconds. */
    public static final long CODE_LIFETIME = 120_000L;

    private CarrierNetwork() {
    }

    /**
     * 1 for China Mobile, 2 for China Telecom, 3 for China Unicom, 0 for a SIM of no Chinese
     * carrier (or none).
     */
    public static int operator(Context context) {
        String op = simOperator(context);
        switch (op) {
            case "46000": case "46002": case "46004": case "46007":
                return 1;
            case "46003": case "46005": case "46011":
                return 2;
            case "46001": case "46006": case "46009":
                return 3;
            default:
                return 0;
        }
    }

    public static String simOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getSimOperator() == null ? "" : tm.getSimOperator();
    }

    /** The SIM's number, digits only; empty when the telephony service does not give it. */
    @SuppressWarnings("MissingPermission")
    public static String lineNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number.replaceAll("\\D", "").replaceFirst("^86(?=\\d{11}$)", "");
        } catch (SecurityException e) {
            return "";
        }
    }

    /** "13800001234" becomes "138****1234". */
    public static String mask(String number) {
        return number.length() < 7 ? number
                : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** Base64 (URL-safe) of "number|expiry|sha1(secret|number|expiry)". */
    public static String accessCode(String secret, String number, long expiry) {
        String body = number + "|" + expiry;
        String plain = body + "|" + sha1(secret + "|" + body);
        return Base64.encodeToString(plain.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Why a pre-login fails on this device, or null when it can go ahead. */
    public static String refusal(Context context, String secret) {
        if (context == null || TextUtils.isEmpty(secret)) {
            return "not initialised";
        } else if (operator(context) == 0) {
            return "no SIM of a supported carrier";
        } else if (lineNumber(context).isEmpty()) {
            return "the SIM's number is unknown";
        }
        return null;
    }

    /** Answers on the main thread, as the SDKs call their listeners back. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
