/*
 * Carries the outcome of an operation as a numeric code, a success flag, a message and optional
 * typed data, all in final fields. The shared outcomes are raw constants, several reachable under
 * more than one name, and a Result can be rebuilt from another with or without new data. A message
 * given as a string id is looked up through ResUtils when the object is built.
 */
package result;

import cn.m4399.operate.ResUtils;

/**
 * The outcome of an SDK operation: a code, a success flag, a message and optional data.
 * Network failures carry the codes 181 to 188 (see support.network.NetworkApi).
 */
@SuppressWarnings("rawtypes")
public class Result<T> {
    public static final Result SUCCESS = new Result(0, true, "success");
    public static final Result FAILURE = new Result(1, false, "failure");
    public static final Result CANCELLED = new Result(2, false, "cancelled");
    /**
     * DEFAULT has the same code and success flag as SUCCESS, and differs from it only in the
     * message.
     */
    public static final Result DEFAULT = new Result(0, true, "default");
    public static final Result CUSTOM_ONCLICK = new Result(4, true, "custom onclick");
    public static final Result OK = SUCCESS;
    public static final Result FAILED = FAILURE;
    public static final Result CANCEL = CANCELLED;
    public static final Result CANCELED = CANCELLED;
    public static final Result EMPTY = DEFAULT;

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Result(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /** The message is the app's string resource of that id. */
    public Result(int code, boolean success, int messageRes) {
        // The id is resolved at once, so the message text is fixed at construction and does not
        // follow later resource changes.
        this(code, success, ResUtils.getString(messageRes), null);
    }

    public Result(int code, boolean success, int messageRes, T data) {
        this(code, success, ResUtils.getString(messageRes), data);
    }

    /** The same outcome without data. */
    public Result(Result<?> other) {
        // Only code, flag and message are copied, so new Result<>(CANCELLED) still counts as
        // cancelled but hasData() is false.
        this(other.code, other.success, other.message, null);
    }

    /** The same outcome with the given data. */
    public Result(Result<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    public T data() {
        return data;
    }

    public T getData() {
        return data;
    }

    /**
     * Null data counts as absent, so a result whose payload is null cannot be told apart from one
     * with no data.
     */
    public boolean hasData() {
        return data != null;
    }

    public boolean isCancelled() {
        // Only the code is compared, so any result with code 2 counts as cancelled, whatever its
        // flag or message.
        return code == CANCELLED.code;
    }

    /** No connection, a network failure or a timeout. */
    public boolean isNetworkError() {
        // Codes 185 and 186, though inside the network range, return false here.
        return code == 183 || code == 184 || code == 187;
    }

    public boolean networkError() {
        return isNetworkError();
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
