/*
 * Stand-in for a piece of China Mobile's one-key login SDK that the first commit keeps in this
 * package (its request chain: Interceptor, RetryRedirectInterceptor, ComponentRegistry,
 * ResultCallback); nothing in the project starts that chain. One request: its URL, and how many
 * retries it has left.
 */
package cn.m4399.operate;

public class Request {
    private final String url;
    private int retriesLeft;

    public Request(String url, int retries) {
        this.url = url;
        this.retriesLeft = retries;
    }

    public String getUrl() {
        return url;
    }

    /** Uses up one retry when there is one left. */
    public boolean canRetry() {
        return retriesLeft-- > 0;
    }

    public boolean isNetworkReady() {
        return AppContext.getContext() != null;
    }
}
