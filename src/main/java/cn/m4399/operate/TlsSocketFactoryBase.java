/*
 * Abstract SSLSocketFactory base that holds, for subclasses, the default HTTPS socket factory
 * current at construction.
 */
package cn.m4399.operate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class TlsSocketFactoryBase extends SSLSocketFactory {

    protected SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();


}
