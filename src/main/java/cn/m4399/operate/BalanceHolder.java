/*
 * Holds one balance lookup result, parsed from a JSON reply whose "stat" field selects one of
 * three states. Only a successful reply sets the balance and a five-minute expiry. reset discards
 * the parsed result and replaces it with a fresh one.
 */
package cn.m4399.operate;

import org.json.JSONObject;

class BalanceHolder {
    private BalanceResult result = new BalanceResult();

    static class BalanceResult implements JsonResponse {
        double balance = -1;
        long expireTime;
        // 0: success, 1: request unusual, 2: error
        int status;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            String stat = json.optString("stat", "error");
            // Both "success" and "request_unusual" count as an accepted reply, so parse also runs
            // for the unusual case and records status 1.
            return "request_unusual".equals(stat)
                    || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject json) {
            int state = 2;
            String status = json.optString("stat", "error");
            if ("success".equals(status)) {
                state = 0;
                JSONObject amount = json.optJSONObject("amount");
                // A reply without an "amount" object gives 0, while an object that lacks the key
                // gives -1.
                balance = amount != null
                        ? amount.optDouble("u_avallable_amount", -1)
                        : 0;
                // 5 * 60 * 1000 = 300000 ms, so the expiry falls five minutes after parsing.
                expireTime = System.currentTimeMillis() + 5 * 60 * 1000;
            } else if ("request_unusual".equals(status)) {
                state = 1;
            }

            this.status = state;
        }
    }

    void reset() {
        result = new BalanceResult();
    }
}
