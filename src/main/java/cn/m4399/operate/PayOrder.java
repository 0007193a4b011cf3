package cn.m4399.operate;

/**
 * An order of the game: the pay result code and message, with what the game asked to be paid.
 */
public class PayOrder {
    protected final int code;
    protected final String message;
    protected int money;
    protected String mark;
    protected String commodity;
    protected String passthrough;
    protected boolean supportExcess;

    public PayOrder(int code, String msg) {
        this.code = code;
        this.message = msg;
    }

    @Override
    public String toString() {
        // passthrough and supportExcess are left out of the text.
        return "PayOrder{code=" + code + ", message='" + message + "', money=" + money
                + ", mark='" + mark + "', commodity='" + commodity + "'}";
    }
}
