/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. Follows redirects: the request to
 * make next for a redirect answer, and the URL it was sent to.
 */
package cn.m4399.operate;

public class RetryPolicy {
    private String redirectUrl;

    /** The request to the answer's Location; it has no retries of its own. */
    public Request retry(Request request, HttpResponse response, Chain chain) {
        redirectUrl = response.location;
        return new Request(redirectUrl, 0);
    }

    /**
     * Once the redirected URL has answered: the original request again, now that the redirect has
     * set up its session; the redirect is done.
     */
    public Request redirect(Request request, HttpResponse response, Chain chain) {
        redirectUrl = null;
        return request;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
