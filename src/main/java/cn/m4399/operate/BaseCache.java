package cn.m4399.operate;

/**
 * A cached value and the time it was loaded. It is expired before its first load and once it is
 * older than maxAge milliseconds.
 */
public abstract class BaseCache<T> {
    private final long maxAge;
    protected T value;
    protected long updateTime;

    public BaseCache(long maxAge) {
        this.maxAge = maxAge;
    }

    protected boolean isExpired() {
        // updateTime 0 means never loaded. A value exactly maxAge ms old still counts as fresh.
        return updateTime == 0 || System.currentTimeMillis() - updateTime > maxAge;
    }
}
