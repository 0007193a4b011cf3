package cn.m4399.operate;

/**
 * 拦截器
 */
public interface Interceptor {
    /**
     * Handles a request and either answers the callback or passes the request on through the
     * chain.
     */
    void intercept(Request request, ResponseCallback callback, Chain chain);

    /**
     * Gets a request's answer, or its error.
     */
    interface ResponseCallback {
        void onSuccess(HttpResponse response);

        void onError(ResponseError error);
    }
}
