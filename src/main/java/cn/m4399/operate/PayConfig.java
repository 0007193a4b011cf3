/*
 * Reads the pay section of a config response into public fields. The pay channel list arrives
 * separately through updateChannels.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements JsonResponse {

    // Parsed from pay config
    public boolean bzTestSwitched;
    public String bzTestUrl;
    public String customerQq;
    public String customerTel;
    public String commonProblemUrl;
    public int orderLifetime;
    public String couponSelectUrl;
    public CurrencyConfig currency;
    public String gameUnion;
    // Parsed from pay channel
    List<PayChannel> channelList = new ArrayList<>();
    int channelFlag;

    /**
     * Keeps the response's own list rather than a copy of it.
     */
    public void updateChannels(ChannelResponse response) {
        channelList = response.channels;
        channelFlag = response.flag;
    }

    /**
     * Success depends only on the JSON body, checked by a JsonChecker given the keys result and
     * pay; the code argument is ignored.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // 检查是否有pay的返回，没有为错误
        return new JsonChecker().addExistsCheck("result", "pay").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing fields fall back to defaults: 48 for orderLifetime, the bundled help string for
        // customerQq, and empty strings elsewhere. bzTestSwitched is true only when the value is
        // exactly 1, so 2 gives false.
        JSONObject pay = json.optJSONObject("pay");
        currency = new CurrencyConfig(pay);
        // 支付有效时长
        orderLifetime = pay.optInt("pay_order_lifetime", 48);
        // 游戏联盟
        gameUnion = pay.optString("game_union");
        // 联系电话
        customerTel = pay.optString("customer_tel");
        // 客服QQ
        customerQq = pay.optString("customer_qq",
                ResUtils.getString(ResUtils.getResId("m4399_ope_pay_help_qq_value")));
        // 常见问题配置
        commonProblemUrl = pay.optString("common_problem_url");
        // 币战测试
        bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        // 币战测试
        bzTestUrl = pay.optString("virtual_recharge_url");
        // 优惠卷
        couponSelectUrl = pay.optString("coupon_select_url");
    }

    /**
     * Prints only currency, lifetime, the test settings and the channels, with one channel per
     * tab-indented line.
     */
    @Override
    public String toString() {
        return "PayConfig {" +
                "\n\tcurrency=" + currency + "\n" +
                "\torderLifetime=" + orderLifetime + "\n" +
                "\tbzTestSwitched=" + bzTestSwitched + "\n" +
                "\tbzTestUrl=" + bzTestUrl + "\n" +
                "\tchannelList=" + TextUtils.join("\n\t", channelList) + "\n" +
                "\t}";
    }
}
