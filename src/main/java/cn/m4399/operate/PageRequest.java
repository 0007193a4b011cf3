package cn.m4399.operate;

/**
 * One face-verify order: the platform user it is for and the order number the server gave.
 */
public class PageRequest {
    public final String uid;
    public final String orderNo;

    /**
     * Both values are kept exactly as given.
     */
    public PageRequest(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }
}
