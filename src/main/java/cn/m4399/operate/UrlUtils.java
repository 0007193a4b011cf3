package cn.m4399.operate;

import android.text.TextUtils;

public class UrlUtils {

    /**
     * Appends a "key=value" pair to the url's query, before any fragment: "a" gives "a?k=v", "a?x=1"
     * gives "a?x=1&k=v".
     */
    public static String appendParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return url;
        }
        // The first '#' starts the fragment. The param is appended as given, without encoding.
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        // A "?" inside the fragment doesn't count, because base excludes it. "a#x?y" gives
        // "a?k=v#x?y".
        return base + (base.contains("?") ? "&" : "?") + param + fragment;
    }
}
