/*
 * Volley string request that sends the SDK's User-Agent header, decodes the reply body as UTF-8
 * and keeps the cache entry Volley derives from the response headers.
 */
package zendezo.http;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import zendezo.util.RequestHeaders;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;
import app.volley.StringRequest;

public class HeaderStringRequest extends StringRequest {
    public HeaderStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers are rebuilt on each call from the core's context.
        return RequestHeaders.buildHeaders(com.elvatix.zendezo.core.ZendeZoCore.getContext());
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this default-charset fallback is
            // not reached in practice.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
