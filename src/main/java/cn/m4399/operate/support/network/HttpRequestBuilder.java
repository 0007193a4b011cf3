/*
 * Collects the method, URL, query and body parameters and a sign flag for one HTTP request, then
 * hands itself to an executor. It runs synchronously through HurlRequestExecutor or asynchronously
 * through ResponseApi or NetworkApi. Parameter maps start null and are created on the first add.
 * getFullUrl rewrites the stored url through DomainRecovery when signing is on, then appends the
 * query parameters. Headers start as the defaults, which carry a User-Agent.
 */
package cn.m4399.operate.support.network;

import result.Result;
import android.text.TextUtils;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback5;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Create a request builder to build a new request.
 */
public class HttpRequestBuilder {
  final HttpMethod method;
  String url;
  Map<String, String> queryParams;
  Map<String, String> bodyParams;
  boolean signRequired = true;
  final RequestHeaders headers;

  protected HttpRequestBuilder(HttpMethod method) {
    this.method = method;
    this.headers = RequestHeaders.newDefaultHeaders();
  }

  private static String buildJsonBody(HttpRequestBuilder request) {
    final Map<String, String> fields = request.bodyParams;
    if (fields == null) {
      // A null body and an empty body both give "{}".
      return "{}";
    }

    Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
    if (!it.hasNext()) {
      return "{}";
    }

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (; ; ) {
      Map.Entry<String, String> e = it.next();
      String value = e.getValue();
      // The empty check must come first because an empty string also counts as digits only, which
      // would emit a bare colon. Other values are quoted unless all digits: a="x", n="12" gives
      // {"a":"x", "n":12}, in the map's iteration order.
      if (TextUtils.isEmpty(value)) {
        value = "\"\"";
      } else if (!TextUtils.isDigitsOnly(value)) {
        value = '"' + value + '"';
      }
      sb.append('"').append(e.getKey()).append('"');
      sb.append(':');
      sb.append(value);
      if (!it.hasNext()) {
        return sb.append('}').toString();
      }
      sb.append(',').append(' ');
    }
  }

  static Map<String, String> addParam(Map<String, String> params, String key, String value) {
    if (params == null) {
      params = new HashMap<>();
    }
    // Null or empty keys are skipped, and a null or empty value is stored as "", so this method
    // never puts null into the map.
    if (!TextUtils.isEmpty(key)) {
      value = TextUtils.isEmpty(value) ? "" : value;
      params.put(key, value);
    }
    return params;
  }

  static Map<String, String> mergeParams(Map<String, String> original,
                                         Map<String, String> params) {
    if (original == null) {
      original = new HashMap<>();
    }
    if (params != null) {
      // On duplicate keys the incoming map wins.
      original.putAll(params);
    }
    return original;
  }

  public static HttpRequestBuilder get() {
    return new HttpRequestBuilder(HttpMethod.GET);
  }

  public static HttpRequestBuilder head() {
    return new HttpRequestBuilder(HttpMethod.HEAD);
  }

  public static HttpRequestBuilder post() {
    return new HttpRequestBuilder(HttpMethod.POST);
  }

  public HttpRequestBuilder setUrl(String url) {
    this.url = url;
    return this;
  }

  public HttpRequestBuilder addQueryParam(String key, String value) {
    queryParams = addParam(queryParams, key, value);
    return this;
  }

  public HttpRequestBuilder addQueryParams(Map<String, String> params) {
    queryParams = mergeParams(queryParams, params);
    return this;
  }

  public HttpRequestBuilder addBodyParam(String key, String value) {
    // Unlike addQueryParam, a null value is dropped here instead of being stored as "".
    if (!TextUtils.isEmpty(key) && value != null) {
      bodyParams = addParam(bodyParams, key, value);
    }
    return this;
  }

  public HttpRequestBuilder addBodyParams(Map<String, String> params) {
    bodyParams = mergeParams(bodyParams, params);
    return this;
  }

  public HttpRequestBuilder setSignRequired(boolean required) {
    signRequired = required;
    return this;
  }

  /**
   * Blocks the calling thread until the response arrives, then parses it into clazz.
   */
  public <T extends JsonResponse> Result<T> executeSync(Class<T> clazz) {
    return new HurlRequestExecutor()
        .execute(this)
        .parse(clazz);
  }

  public void executeAsync(ResultCallback5<Response> callback) {
    new ResponseApi().request(this, callback);
  }

  public <T extends JsonResponse> void executeAsyncTyped(Class<T> clazz, ResultCallback5<T> cb) {
    new NetworkApi().request(this, clazz, cb);
  }

  public Map<String, String> getBodyParams() {
    return bodyParams;
  }

  String getContentType() {
    return "application/x-www-form-urlencoded; charset=UTF-8";
  }

  public void fire() {
    // Sends asynchronously and discards the result.
    executeAsync(new ResultCallback5<Response>() {
      @Override
      public void onResult(Result<Response> result) {
      }
    });
  }

  public Response executeBlocking() {
    return new HurlRequestExecutor().execute(this);
  }

  public Map<String, String> getHeaders() {
    return headers.getHeaders();
  }

  public int getMethod() {
    return method.getValue();
  }

  public void logRequest() {
    HashMap<String, String> map = headers.getHeaders();
    if (method.equals(HttpMethod.POST)) {
      Logger.verbose("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, getFullUrl(), map, buildJsonBody(this));
    } else {
      Logger.verbose("\n%s %s\n \tHeaders:%s", method.name, getFullUrl(), map);
    }
  }

  public String getFullUrl() {
    if (signRequired) {
      // Each call stores the redirected URL back into url, so a later call starts from the already
      // redirected address.
      this.url = HttpClientHelper.getDomainRecovery().redirectUrl(this.url);
    }
    return HttpMethod.buildUrl(this.url, queryParams);
  }
}
