/*
 * Form-encodes text as UTF-8 for URLs, turning null into "".
 */
package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlCodec {

    /** UTF-8 form encoding; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback does not run.
            return text;
        }
    }
}
