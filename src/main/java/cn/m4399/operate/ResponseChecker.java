package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Takes over a page whose url it matches, before a script is run on it; onMatched returns true
 * when it handled the page.
 */
public interface ResponseChecker {
    boolean matches(String url);

    /**
     * Returning false leaves the page to the usual handling.
     */
    boolean onMatched(WebView view, String reason);
}
