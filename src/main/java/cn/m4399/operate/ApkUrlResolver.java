/*
 * Resolves a download url that may redirect. It sends a HEAD request on a worker thread, writes
 * the final url into the json object shared with ActionRouter, and hands control back to the UI
 * thread through ApkResolveCallback.
 */
package cn.m4399.operate;

import app.ui.ProgressDialog;
import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class ApkUrlResolver implements Runnable {
    final String url;
    final JSONObject json;
    final Activity activity;
    final boolean online;
    final ProgressDialog dialog;

    ApkUrlResolver(String url, JSONObject json, Activity activity, ProgressDialog dialog, boolean online) {
        this.url = url;
        this.json = json;
        this.activity = activity;
        this.dialog = dialog;
        this.online = online;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = HttpMethod.HEAD.openConnection(HttpRequestBuilder.head().setUrl(url));
            c.setInstanceFollowRedirects(false);
            String location = c.getHeaderField("Location");
            // Keeps the original url unless the Location header is non-empty and contains .apk. So
            // a redirect to an .apk file replaces the url, while a redirect to a web page does
            // not.
            json.put("url", TextUtils.isEmpty(location) || !location.contains(".apk") ? url : location);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the progress dialog closes and the download flow resumes even
            // when the request or the put fails.
            activity.runOnUiThread(new ApkResolveCallback(this));
        }
    }
}
