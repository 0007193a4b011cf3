/*
 * Extends PayOrder with the user, server, payment, coupon and currency details of a finished
 * order, held in protected fields that this class never assigns; the constructor only forwards the
 * code and message. toString prints these fields together with the inherited money, mark,
 * commodity, passthrough and supportExcess, under m-prefixed labels that differ from the field
 * names.
 */
package cn.m4399.operate;

public class OrderFinished extends PayOrder {
    protected String userId;
    protected String userName;
    protected String serverId;
    protected boolean isCard;
    protected int payable;
    protected String payId;
    protected String couponName;
    protected int couponAmount;
    protected String cyName;
    protected int cyRate;

    public OrderFinished(int code, String msg) {
        super(code, msg);
    }

    @Override
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + userId + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mServerId='" + serverId + '\'' +
                ", mIsCard=" + isCard +
                ", mPayable=" + payable +
                ", mPayId='" + payId + '\'' +
                ", mCouponName='" + couponName + '\'' +
                ", mCouponAmount=" + couponAmount +
                ", mCyName='" + cyName + '\'' +
                ", mCyRate=" + cyRate +
                ", mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                "} ";
    }
}
