/*
 * Text digests go through Md5Util. File digests stream the bytes through a JDK MessageDigest in 8
 * KB blocks, hex-encode them with DesCipher and lower-case the result. hash, fileMd5 and verifyMd5
 * only delegate.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * MD5 digests, lower-case hex, of texts and of files, and checks of a file against one.
 */
public class FileChecker {
    public static String digest(String text) {
        return Md5Util.md5(text).toLowerCase(Locale.US);
    }

    public static String hash(String text) {
        return digest(text);
    }

    /** The file's digest, or "" when it can't be read. */
    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            return DesCipher.toHex(md.digest()).toLowerCase(Locale.US);
        } catch (Exception e) {
            // Any failure, a missing file included, gives "" rather than an exception.
            return "";
        } finally {
            FileUtils.close(in);
        }
    }

    public static String fileMd5(File file) {
        return md5(file);
    }

    public static boolean checkMd5(String path, String md5) {
        // A null expected digest gives false. Case is ignored, so upper-case hex from elsewhere
        // still matches.
        return md5 != null && md5.equalsIgnoreCase(md5(new File(path)));
    }

    public static boolean verifyMd5(String path, String md5) {
        return checkMd5(path, md5);
    }
}
