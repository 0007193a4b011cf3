/*
 * Listener for a long task: start, fractional progress, finish with flag.
 */
package cn.m4399.operate;

/**
 * 进度回调
 */
public interface ProgressCallback2 {
    void onStart();

    void onFinish(boolean isOk, String msg);

    void onProgress(float progress);
}
