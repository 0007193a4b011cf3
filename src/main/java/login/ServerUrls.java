/*
 * Builds server urls from the configured environment prefix, and signs request parameters by
 * digesting their concatenation.
 */
package login;

import cn.m4399.operate.ConfigReader;
import cn.m4399.operate.FileChecker;

public class ServerUrls {
    static String getServerEnv() {
        // Read from ConfigReader on each call, not cached.
        return ConfigReader.getString("demo_key_server_env", "");
    }

    static String buildApiUrl(String path) {
        // E.g. path "passport-tianyi.html" gives
        // "<env>/onekey/sdk/android/v2.0/passport-tianyi.html".
        return String.format("%s/onekey/sdk/android/v2.0/%s", getServerEnv(), path);
    }

    /**
     * Joins the values in argument order with no separator and returns FileChecker's digest of the
     * result.
     */
    public static String signParams(String... kvs) {
        StringBuilder sb = new StringBuilder();
        for (String s : kvs) {
            sb.append(s);
        }
        sb.append("");
        return FileChecker.digest(sb.toString());
    }
}
