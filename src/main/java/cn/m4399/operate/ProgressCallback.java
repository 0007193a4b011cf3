package cn.m4399.operate;

/**
 * Follows a task in steps: onStart, progress values (a step number, or bytes done and total), then
 * one result with a code (0 for success), a message and data. The result is handed in as onError
 * whatever the code, and reaches onResult unless onError is overridden.
 *
 * @param <T> the result's data type
 */
public class ProgressCallback<T> {
    public void onStart() {
    }

    /**
     * One value for a step number, two for bytes done and total.
     */
    public void onProgress(long... progress) {
    }

    public void onError(int code, String message, T data) {
        // By default the result goes on to onResult; overriding onError stops that.
        onResult(code, message, data);
    }

    public void onResult(int code, String message, T data) {
    }
}
