/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. The values that travel along one
 * request's interceptors.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class Chain {
    private final Map<String, Object> values;

    public Chain(int capacity) {
        values = new HashMap<>(capacity);
    }
}
