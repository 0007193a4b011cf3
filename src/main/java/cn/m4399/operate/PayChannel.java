/*
 * One payment channel built from its server JSON entry. The constructor reads the display fields
 * and the preset amounts, and it decides from the stat and time-window fields whether the channel
 * is under maintenance. Channels sort by currentRank in ascending order; currentRank starts at
 * rank and can be changed later to reorder them.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannel implements Comparable<PayChannel> {
    public final String id;

    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;
    private final MoneyAmount allowMoney;
    public final String intro;
    public final int rank;
    public int currentRank;
    public final boolean inMtState;
    public final String inMtMessage;
    public final int inquiryDuration;
    public final String introduction;

    private final String sdkTelephone;
    private final String sdkUnknownError;

    public PayChannel(String id, JSONObject channel) {
        // id must be set first, because parseHandyMoney below calls useAllowMoney, which reads id.
        this.id = id;

        shortName = channel.optString("sdk_name", "");
        iconUrl = channel.optString("ico_url", "");
        allowMoney = MoneyAmount.of(channel.optString("sdk_allow_money", "0"));
        handyMoney = parseHandyMoney(id,
                channel.optString("sdk_allow_money", "0"),
                channel.optString("sdk_hand_money", "0"));
        rank = channel.optInt("sdk_rank");
        currentRank = rank;
        this.introduction = channel.optString("introduction");
        // inMtState is true whenever isOpen is false, including any stat value other than 0 or 1.
        this.inMtState = !isOpen(channel);
        this.inMtMessage = channel.optString("shutdown", "");
        // Defaults to 6 when sdk_finish_time is absent.
        inquiryDuration = channel.optInt("sdk_finish_time", 6);
        // Description.
        intro = channel.optString("intro", "");
        sdkTelephone = channel.optString("sdk_telphone");
        // Both ASCII and full-width colons become a full-width comma.
        sdkUnknownError = channel.optString("sdk_unknow_err").replaceAll("[:：]", "，");
    }

    /**
     * Expects the java.sql.Timestamp text form, for example "2000-01-01 10:00:00"; empty or
     * unparsable text gives 0, which isOpen treats as no bound.
     */
    private static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            return Timestamp.valueOf(time).getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Special-code channels take their preset amounts from sdk_allow_money, the others from
     * sdk_hand_money; for example "10,50,100" gives [10, 50, 100]. A non-numeric or blank entry
     * throws NumberFormatException out of the constructor.
     */
    private List<Integer> parseHandyMoney(String id, String special, String normal) {
        List<Integer> handyMoneys = new ArrayList<>();
        String money = useAllowMoney() ? special : normal;
        for (String amount : money.split(",")) {
            handyMoneys.add(Integer.parseInt(amount));
        }
        return handyMoneys;
    }

    private static boolean isOpen(JSONObject channel) {
        int state = channel.optInt("stat");
        long startTime = parseTime(channel.optString("starttime"));
        long endTime = parseTime(channel.optString("endtime"));

        // stat 1 means closed whatever the times are.
        if (1 == state) {
            return false;
        }
        // For stat 0 the window is exclusive. With both bounds set, now must lie strictly between
        // them. With only a start, now must be after it. With no start at all the channel is open,
        // even if an end time is set.
        if (0 == state) {
            long now = System.currentTimeMillis();
            if (startTime > 0 && endTime > 0) {
                return now > startTime && now < endTime;
            }
            if (startTime > 0 && endTime == 0) {
                return now > startTime;
            }
            return true;
        }
        return false;
    }

    /**
     * Negative when this channel's currentRank is lower, so the lower rank sorts first.
     */
    @Override
    public int compareTo(PayChannel that) {
        return this.currentRank - that.currentRank;
    }

    public boolean useAllowMoney() {
        return CodeSets.isSpecialCode(id);
    }

    @Override
    public String toString() {
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + currentRank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMtState +
                ", inMtMessage='" + inMtMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }
}
