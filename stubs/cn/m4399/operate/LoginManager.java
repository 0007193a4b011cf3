/*
 * Stand-in for China Mobile's one-key login SDK (its auth helper; the first commit keeps the SDK's
 * pieces in this package), as far as the project calls it: preLogin, which checks that the SIM
 * can log in and gives its number masked, and loginAuth, the login itself, which the real SDK does
 * on its own page and which answers here as if the user confirmed it. The carrier's side is
 * stubs/carrier/CarrierNetwork. Answers:
 * preLogin  {"resultCode": 0, "resultMsg": "", "securityPhone": ""}
 * loginAuth {"resultCode": 0, "resultMsg": "", "securityPhone": "", "token": "", "exp": <epoch ms>}
 * and on failure a resultCode other than 0 with the reason.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import carrier.CarrierNetwork;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void preLogin(String appId, String appKey, JsonCallback2 callback, int requestCode) {
        answer(appKey, false, callback, requestCode);
    }

    public void loginAuth(String appId, String appKey, JsonCallback2 callback, int requestCode) {
        answer(appKey, true, callback, requestCode);
    }

    private void answer(String appKey, boolean withToken, final JsonCallback2 callback,
                        final int requestCode) {
        final JSONObject json = new JSONObject();
        try {
            String refusal = CarrierNetwork.refusal(AppContext.getContext(), appKey);
            if (refusal != null) {
                json.put("resultCode", 102).put("resultMsg", refusal);
            } else {
                String number = CarrierNetwork.lineNumber(AppContext.getContext());
                long exp = System.currentTimeMillis() + CarrierNetwork.CODE_LIFETIME;
                json.put("resultCode", 0).put("resultMsg", "success")
                        .put("securityPhone", CarrierNetwork.mask(number));
                if (withToken) {
                    json.put("token", CarrierNetwork.accessCode(appKey, number, exp)).put("exp", exp);
                }
            }
        } catch (JSONException e) {
            Logger.verboseObject(e.getMessage());
        }
        CarrierNetwork.answer(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(requestCode, json);
            }
        });
    }
}
