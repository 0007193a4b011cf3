/*
 * Sends a request through the shared Volley queue and hands the raw Response to the callback
 * without JSON parsing. The HTTP status is stored as the Response's error code, headers and body
 * are kept as received, and success means status 200 exactly. Errors go through
 * NetworkApi.toErrorResponse, and any status they carry is recorded with the domain recovery
 * helper.
 */
package cn.m4399.operate.support.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.ResultCallback5;

import result.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides interface with networking and convert result to Result.
 */
public class ResponseApi {

    public void request(HttpRequestBuilder request,
                        ResultCallback5<Response> callback) {
        request.logRequest();
        HttpClientHelper.requestQueue.add(
                new ResponseCallRequest(request, callback));
    }

    private static class ResponseCallRequest extends Request<Response> {
        final ResultCallback5<Response> callback;
        final HttpRequestBuilder params;

        ResponseCallRequest(final HttpRequestBuilder request,
                            final ResultCallback5<Response> callback) {
            super(request.getMethod(), request.getFullUrl(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Result<>(NetworkApi.toErrorResponse(error)));

                    if (error.networkResponse != null) {
                        HttpClientHelper.getDomainRecovery().recordStatusCode(request.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.params = request;
            this.callback = callback;
            setRetryPolicy(HttpClientHelper.retryPolicy);
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse networkResponse) {
            Response resvRes = new Response();
            // Example: a 204 reply gives errorCode 204 and success false, so the caller gets
            // FAILURE with the headers and body still attached. The content length is the received
            // byte count, not a header value.
            resvRes.setErrorCode(networkResponse.statusCode)
                    .setSuccess(networkResponse.statusCode == 200)
                    .setHeaders(networkResponse.headers)
                    .setBody(networkResponse.data, networkResponse.data.length);

            resvRes.log();
            return com.android.volley.Response.success(resvRes,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        }

        @Override
        protected synchronized void deliverResponse(Response resvRes) {
            // The Response is attached in both branches, so callers can inspect the status,
            // headers and body even on failure.
            Result<Response> result = resvRes.isSuccess()
                    ? new Result<>(Result.SUCCESS, resvRes)
                    : new Result<>(Result.FAILURE, resvRes);
            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a copy, so changes made to the returned map leave the builder's headers
            // unchanged.
            return new HashMap<>(params.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return params.getBodyParams();
        }
    }
}
