/*
 * Computes an MD5 digest as hex text via DesCipher.toHex, returning an empty string instead of
 * throwing on bad input.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {
    public static String md5(String pwd) {
        // Null and empty strings both give an empty string, not the digest of zero bytes.
        if (TextUtils.isEmpty(pwd)) {
            return "";
        }

        try {
            return md5Bytes(pwd.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }

    public static String md5Bytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bytes);
        } catch (Exception e) {
            return "";
        }
        return DesCipher.toHex(md.digest());
    }
}
