package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Url handler of {@link android.webkit.WebView}
 */
public interface WebViewUrlHandler extends Callback<String> {
    /**
     * Returns true when the handler takes the URL itself.
     */
    boolean shouldOverrideUrl(WebView view, String url);

    @Override
    boolean check(String url);
}
