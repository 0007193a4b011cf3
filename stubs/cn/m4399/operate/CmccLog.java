/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. Its log.
 */
package cn.m4399.operate;

public final class CmccLog {
    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
