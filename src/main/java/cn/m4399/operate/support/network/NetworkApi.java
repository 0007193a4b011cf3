/*
 * Sends requests through the shared Volley queue and passes the outcome to a callback as a Result.
 * request logs the builder and enqueues a JsonCallRequest, which takes its method, URL, headers,
 * body parameters and retry policy from the builder. On success parseNetworkResponse decodes the
 * body into a JSONObject and remembers the status code, and deliverResponse then turns it into the
 * caller's JsonResponse type through Response.parseResponse. On failure toErrorResponse logs the
 * error and maps its Volley type to an internal code and a message resource, and any status
 * carried by the error is reported to the domain recovery helper.
 */
package cn.m4399.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResultCallback5;

import result.Result;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides interface with networking and convert result to Result.
 */
public class NetworkApi {

    static Result<?> toErrorResponse(VolleyError error) {
        error.printStackTrace();

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            // This decoding only feeds the log, so a decoding failure is swallowed and never
            // changes the returned code.
            try {
                String body = new String(networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));

                Logger.verbose("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        networkResponse.statusCode, body.length(), error.getNetworkTimeMs(), networkResponse.headers, body);
            } catch (Exception ie) {
                // Only used for logging
            }
        } else {
            Logger.verbose("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }

        // The order matters because Volley's NoConnectionError extends NetworkError and
        // ClientError extends ServerError. If the checks were swapped, a NoConnectionError would
        // come back as 183 instead of 184.
        if (error instanceof AuthFailureError) {
            return new Result<>(181, false,
                    ResUtils.stringId("m4399_network_error_auth_failure"));
        }
        if (error instanceof ClientError) {
            return new Result<>(182, false,
                    ResUtils.stringId("m4399_network_error_client"));
        }
        if (error instanceof NoConnectionError) {
            return new Result<>(184, false,
                    ResUtils.stringId("m4399_network_error_no_connection"));
        }
        if (error instanceof NetworkError) {
            return new Result<>(183, false,
                    ResUtils.stringId("m4399_network_error_network"));
        }
        if (error instanceof ParseError) {
            return new Result<>(185, false,
                    ResUtils.stringId("m4399_network_error_parse"));
        }
        if (error instanceof ServerError) {
            return new Result<>(186, false,
                    ResUtils.stringId("m4399_network_error_server"));
        }
        if (error instanceof TimeoutError) {
            return new Result<>(187, false,
                    ResUtils.stringId("m4399_network_error_timeout"));
        }
        // Any other VolleyError, one that matches none of the checks above, falls through to 188.
        return new Result<>(188, false,
                ResUtils.stringId("m4399_network_error_normal"));
    }

    @SuppressWarnings("unchecked")
    public <T extends JsonResponse> void request(HttpRequestBuilder request,
                                                 Class<T> classResponse,
                                                 ResultCallback5<T> callback) {
        request.logRequest();
        // Returns at once. The callback runs later, when the queue delivers either a response or
        // an error.
        HttpClientHelper.requestQueue.add(
                new JsonCallRequest<>(request, classResponse, callback));
    }

    private static class JsonCallRequest<T extends JsonResponse> extends Request<JSONObject> {
        final ResultCallback5<T> callback;
        final HttpRequestBuilder params;
        final Class<T> type;

        /**
         * Written in parseNetworkResponse and read in deliverResponse, which Volley calls after
         * parsing. This is how the HTTP status reaches parseResponse.
         */
        int lastStatusCode;

        @SuppressWarnings("unchecked")
        JsonCallRequest(final HttpRequestBuilder request, Class<T> type,
                        final ResultCallback5<T> callback) {
            super(request.getMethod(), request.getFullUrl(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback gets the failure first, and the status is recorded afterwards.
                    // Only errors that carry a network response are recorded.
                    callback.onResult(
                            new Result<>(NetworkApi.toErrorResponse(error)));

                    if (error.networkResponse != null) {
                        HttpClientHelper.getDomainRecovery().recordStatusCode(request.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.params = request;
            this.type = type;
            this.callback = callback;
            setRetryPolicy(HttpClientHelper.retryPolicy);
        }

        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                String json = "{}";
                // For method 4 the body is not decoded, and an empty object is parsed instead.
                if (params.getMethod() != 4) {
                    json = new String(networkResponse.data,
                            HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                }

                Logger.verbose(
                        "\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        networkResponse.statusCode, json.length(), networkResponse.headers, json);

                lastStatusCode = networkResponse.statusCode;
                // A body that is not JSON, such as an HTML page, throws JSONException and becomes
                // a ParseError, which toErrorResponse maps to 185.
                return com.android.volley.Response.success(new JSONObject(json),
                        HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (null != callback) {
                // parseResponse builds the target type by reflection and asks it whether the call
                // succeeded. A null object gives 188.
                Result<T> result = (Response.parseResponse(
                        lastStatusCode, response, type));
                callback.onResult(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a copy, so changes made to the returned map do not touch the builder's
            // headers.
            return new HashMap<>(params.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            // The builder's body parameters, which Volley encodes into the request body.
            return params.getBodyParams();
        }
    }
}
