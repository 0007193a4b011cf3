/*
 * Wraps the next interceptor with retry and redirect handling. Each proceed builds a callback that
 * calls proceed again with a new request after a redirect, or with the same request after a
 * retryable error. Every other outcome goes to the caller's callback.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * 重试和重定向拦截器
 */
public class RetryRedirectInterceptor implements Interceptor {
    /**
     * Replaced on every proceed call, so it refers only to the latest attempt.
     */
    private ResponseCallback callback;
    private Interceptor next;

    private final RetryPolicy retryPolicy = new RetryPolicy();

    @Override
    public void intercept(Request request, ResponseCallback callback, Chain chain) {
        proceed(request, callback, chain);
    }

    public void setInterceptor(Interceptor next) {
        this.next = next;
    }

    public void proceed(final Request request, final ResponseCallback callback, final Chain chain) {
        // With no next interceptor the request is dropped and neither callback method fires.
        if (next == null) return;
        this.callback = new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                Request requirement;
                // A redirect response goes through retryPolicy.retry. Otherwise, a non-empty
                // redirect URL held by the policy triggers redirect. Both results loop back into
                // proceed.
                if (response.isRedirect()) {
                    requirement = retryPolicy.retry(request, response, chain);
                } else if (!TextUtils.isEmpty(retryPolicy.getRedirectUrl())) {
                    requirement = retryPolicy.redirect(request, response, chain);
                } else {
                    callback.onSuccess(response);
                    return;
                }
                proceed(requirement, callback, chain);
            }

            @Override
            public void onError(ResponseError error) {
                // Retries repeat as long as request.canRetry() holds, so that method bounds the
                // loop.
                if (request.canRetry()) {
                    CmccLog.error("RetryAndRedirectInterceptor", "retry: " + request.getUrl());
                    proceed(request, callback, chain);
                } else {
                    callback.onError(error);
                }
            }
        };

        // 处理适配环境
        if (request.isNetworkReady()) {
            next.intercept(request, this.callback, chain);
        } else {
            // When the network is not ready, the request fails at once with error 200025 and the
            // next interceptor is not called.
            callback.onError(ResponseError.of(200025));
        }
    }
}
