/*
 * Stand-in for China Unicom's one-key login SDK, as far as the project calls it: init with the
 * app's secret, and cuGetToken, the pre-login that gives an access code for the SIM's number
 * together with the number masked. The carrier's side is stubs/carrier/CarrierNetwork. The answer:
 * {"resultCode": 100, "resultMsg": "", "seq": "",
 *  "resultData": {"accessCode": "", "fakeMobile": "", "exp": <epoch ms>, "operator": 1|2|3}}
 * and on failure a resultCode other than 100 with the reason.
 */
package com.unicom.online.account.shield;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import carrier.CarrierNetwork;

public final class UniAccountHelper {
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();

    private Context context;
    private String secret;
    private boolean useCache;
    private String cached;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void setUseCacheFlag(boolean useCache) {
        this.useCache = useCache;
    }

    public void init(Context context, String appSecret, boolean debug) {
        this.context = context.getApplicationContext();
        this.secret = appSecret;
    }

    public void clearCache() {
        cached = null;
    }

    /**
     * @param timeoutMs Not waited here: the device answers at once.
     */
    public void cuGetToken(int timeoutMs, final ResultListener listener) {
        final String answer = useCache && cached != null ? cached : preLogin();
        CarrierNetwork.answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    private String preLogin() {
        JSONObject json = new JSONObject();
        try {
            json.put("seq", UUID.randomUUID().toString());
            String refusal = CarrierNetwork.refusal(context, secret);
            if (refusal != null) {
                return json.put("resultCode", 101).put("resultMsg", refusal).toString();
            }
            String number = CarrierNetwork.lineNumber(context);
            long exp = System.currentTimeMillis() + CarrierNetwork.CODE_LIFETIME;
            json.put("resultCode", 100).put("resultMsg", "success").put("resultData", new JSONObject()
                    .put("accessCode", CarrierNetwork.accessCode(secret, number, exp))
                    .put("fakeMobile", CarrierNetwork.mask(number))
                    .put("exp", exp)
                    .put("operator", CarrierNetwork.operator(context)));
            cached = json.toString();
            return cached;
        } catch (JSONException e) {
            return "{}";
        }
    }
}
