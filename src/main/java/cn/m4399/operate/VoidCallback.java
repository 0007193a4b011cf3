package cn.m4399.operate;

/**
 * A callback with no arguments.
 */
public interface VoidCallback {
    void onInvoke();
}
