/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. A failed request's error code.
 */
package cn.m4399.operate;

public class ResponseError {
    public final int code;

    private ResponseError(int code) {
        this.code = code;
    }

    public static ResponseError of(int code) {
        return new ResponseError(code);
    }
}
