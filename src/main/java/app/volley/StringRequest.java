/*
 * Volley request that hands its result to a string listener. deliverResponse casts the response to
 * String and passes it on through notifyListener. parseNetworkResponse throws AbstractMethodError,
 * so parsing comes only from a subclass that overrides it.
 */
package app.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public class StringRequest extends Request
{

	private final Object lock = new Object();

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(0, url, listener, errorListener);
    }
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse responseCache) {
		throw new AbstractMethodError();
	}
	private Response.Listener<String> listener;
	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }
    protected void notifyListener(String response) {
        Response.Listener<String> listener;
        // The listener is copied under lock and called outside it, so the callback never runs
        // while the lock is held.
        synchronized (lock) {
            listener = this.listener;
        }
        // A null listener turns delivery into a no-op.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
	@Override
	protected void deliverResponse(Object response) {
		// A response that is not a String fails here with ClassCastException.
		notifyListener((String) response);
	}

}
