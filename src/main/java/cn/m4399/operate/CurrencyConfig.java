package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's own currency from the pay config: its name and how many units one yuan buys
 * ("cy_name", "cy_rate"; the rate is 1 when missing).
 */
public class CurrencyConfig {
    public final String name;
    public final int rate;

    public CurrencyConfig(JSONObject pay) {
        name = pay.optString("cy_name");
        // A cy_rate that is present but not a number also gives 1. An explicit 0 stays 0.
        rate = pay.optInt("cy_rate", 1);
    }

    @Override
    public String toString() {
        return "CurrencyConfig{name='" + name + "', rate=" + rate + '}';
    }
}
