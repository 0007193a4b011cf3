/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. An answer: its status and, for a
 * redirect, its Location.
 */
package cn.m4399.operate;

public class HttpResponse {
    final int status;
    final String location;

    public HttpResponse(int status, String location) {
        this.status = status;
        this.location = location;
    }

    public boolean isRedirect() {
        return status >= 300 && status < 400 && location != null;
    }
}
