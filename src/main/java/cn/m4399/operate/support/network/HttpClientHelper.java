package cn.m4399.operate.support.network;

import a0.n_2;
import a0.o_2;

import android.content.Context;

import b0.r_2;

import cn.m4399.operate.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClientHelper {
  static o_2 requestQueue;
  static a0.e_2 retryPolicy;

  static DomainRecovery requestHelper = new DomainRecovery();

  static {
    // 15000 ms timeout, 0 retries, backoff multiplier 1.0.
    retryPolicy = new a0.e_2(15000, 0, 1.0F);
  }

  public static DomainRecovery getRequestManager() {
    return requestHelper;
  }

  /**
   * 添加请求
   *
   * @param request 请求
   */
  public static void addRequest(n_2<?> request) {
    // Tags each request with its class name.
    request.O(request.getClass().getName());
    request.L(retryPolicy);
    // Throws NullPointerException if init has not created the queue yet.
    requestQueue.a(request);
  }

  /**
   * 使用默认配置初始化
   */
  public static void init(Context context) {
    // The queue is created once; later init calls keep the first context's queue.
    if (requestQueue == null) {
      requestQueue = r_2.b(context, new b0.j_2());
    }

    // Any failure installing the socket factory is only printed, so init still succeeds.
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
   * @param testingHosts           测试环境域名
   * @param firstProductionDomain  初始使用的正式环境域名
   * @param listener               域名变更监听
   */
  public static void init(Context context,
                          String[][] orderedProductionHosts,
                          String[] testingHosts,
                          String firstProductionDomain,
                          DomainRecovery.DomainChangeListener listener) {
    if (requestQueue == null) {
      requestQueue = r_2.b(context, new b0.j_2());
    }

    requestHelper.init(orderedProductionHosts, testingHosts,
        firstProductionDomain, listener);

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
    // Null key and trust managers select the platform defaults.
    sc.init(null, null, new SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }
}
