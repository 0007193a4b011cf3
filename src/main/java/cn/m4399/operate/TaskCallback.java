package cn.m4399.operate;

/**
 * What a BackgroundTask reports, on the main thread: onStart, then progress from 0 to 1, then
 * onSuccess with the result, or onError.
 */
public interface TaskCallback<T> {
    void onStart();

    /**
     * Progress is a fraction from 0 to 1, not a percent.
     */
    void onProgress(float progress);

    void onError(Throwable t);

    void onSuccess(T result);
}
