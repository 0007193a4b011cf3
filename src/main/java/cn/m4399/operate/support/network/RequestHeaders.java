/*
 * Builds the default header map for a request, starting with a User-Agent assembled from the
 * system http.agent value and the app's extra parts.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.AppContext;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the headers of a request.
 */
public class RequestHeaders {
  private HashMap<String, String> headers;

  static RequestHeaders newDefaultHeaders() {
    RequestHeaders requestHeaders = new RequestHeaders();
    requestHeaders.headers = new HashMap<>();

    // Add "User-Agent"
    return requestHeaders.putHeader("User-Agent", userAgent());
  }

  public static String userAgent() {
    String userAgent = System.getProperty("http.agent");
    List<ErrorCode> list = AppContext.getInstance().userAgentParts;
    if (list != null && list.size() > 0) {
      for (ErrorCode errorCode : list) {
        if (errorCode.code == 0) {
          // Parts with code 0 go in front and others behind, so base X with parts (0,"A") and
          // (1,"B") gives "A X B". Two code-0 parts end up in reverse order.
          userAgent = errorCode.message + " " + userAgent;
        } else {
          userAgent += " " + errorCode.message;
        }
      }
    }
    return userAgent;
  }

  public RequestHeaders putHeader(String key, String value) {
    // Relies on headers already existing, as newDefaultHeaders ensures, so addParam edits it in
    // place and its return value is not needed.
    HttpRequestBuilder.addParam(headers, key, value);
    return this;
  }

  HashMap<String, String> getHeaders() {
    return headers;
  }
}
