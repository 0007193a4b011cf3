/*
 * Owns the process-wide Volley request queue, the single DomainRecovery used to redirect URLs and
 * record failures, and one retry policy set on every added request. One of the init overloads must
 * run before addRequest, because the queue is created only there; later calls reuse it. Both
 * overloads also install a default TLS socket factory for HttpsURLConnection, printing and
 * swallowing any failure so that init itself never throws from it.
 */
package cn.m4399.operate.support.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import cn.m4399.operate.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClientHelper {
  static RequestQueue requestQueue;
  static DefaultRetryPolicy retryPolicy;

  static DomainRecovery domainRecovery = new DomainRecovery();

  static {
    // 15000 ms timeout, 0 retries and a backoff multiplier of 1.0, so each request gets a single
    // attempt of at most 15 seconds.
    retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0F);
  }

  public static DomainRecovery getDomainRecovery() {
    return domainRecovery;
  }

  /**
   * 添加请求
   *
   * @param request 请求
   */
  public static void addRequest(Request<?> request) {
    // The tag is the request's class name, so all requests of one class share a tag.
    request.setTag(request.getClass().getName());
    request.setRetryPolicy(retryPolicy);
    requestQueue.add(request);
  }

  /**
   * 使用默认配置初始化
   */
  public static void init(Context context) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context, new HurlStack(HttpMethod.SERVER));
    }

    try {
      installSslSocketFactory();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * 使用指定的域名配置初始化
   *
   * @param context                上下文
   * @param orderedProductionHosts 正式环境域名
   * @param checkUrls              各组正式环境域名的检测地址
   * @param cacheDir               保存域名切换记录的目录
   * @param listener               域名变更监听
   */
  public static void init(Context context,
                          String[][] orderedProductionHosts,
                          String[] checkUrls,
                          String cacheDir,
                          DomainRecovery.DomainChangeListener listener) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context, new HurlStack(HttpMethod.SERVER));
    }

    domainRecovery.init(orderedProductionHosts, checkUrls,
        cacheDir, listener);

    try {
      installSslSocketFactory();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Installs a default https socket factory that verifies certificates with the platform's
   * trust managers.
   */
  public static void installSslSocketFactory() throws NoSuchAlgorithmException,
      KeyManagementException {
    SSLContext sc = SSLContext.getInstance("TLS");
    // Null key managers and trust managers make the context use the platform defaults.
    sc.init(null, null, new SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }
}
