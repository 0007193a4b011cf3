package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Url handler of {@link android.webkit.WebView}
 */
public interface WebViewUrlHandler {
    /**
     * Returns true when the handler takes the URL itself.
     */
    boolean shouldOverrideUrl(WebView view, String url);

    boolean shouldOverride(String url);
}
