package cn.m4399.operate;

/**
 * The order history shown to one user: orders are kept for the pay config's order lifetime, in
 * hours.
 */
public class OrderHistoryCache {
    public final String uid;
    public final long lifetimeMillis;

    OrderHistoryCache(String uid, int lifetimeHours) {
        this.uid = uid;
        // Long arithmetic keeps the product from overflowing int. Example: 24 hours is 86,400,000
        // ms.
        this.lifetimeMillis = lifetimeHours * 3600L * 1000L;
    }
}
