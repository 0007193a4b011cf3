package cn.m4399.operate;

/**
 * A test on one value.
 */
public interface Callback<T> {
    /**
     * True when the value passes; what counts as a pass is up to the caller.
     */
    boolean check(T value);
}
