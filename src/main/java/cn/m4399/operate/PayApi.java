/*
 * Holds the pay notify URL, which loadApiUrl can replace from configuration, and signs the request
 * parameters sent to it.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class PayApi {

    public static String url = "https://pay.example/sdk_pay_notify.php";

    /**
     * A null or empty value gives an empty string. Otherwise the name is followed by the Base64
     * text, and a literal "==" is added after any padding the encoder already produced.
     */
    public static String appendEncoded(String paramName, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return paramName
                + Base64.encodeToString(value.getBytes(), Base64.DEFAULT)
                + "==";
    }

    /**
     * Sign parameters for pay api.
     *
     * @param uri     Api uri.
     * @param params  Parameters to be signed.
     * @param userKey A part of the sign string.
     * @return Sorted parameters with time and sign added.
     */
    public static Map<String, String> signParams(String uri, Map<String, String> params, String userKey) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        SortedMap<String, String> sortedParams = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        // Copying into a TreeMap leaves the caller's map untouched and orders keys by
        // String.compareTo, so "B" sorts before "a".
        sortedParams.putAll(params);
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> items = sortedParams.entrySet();
        for (Iterator<Map.Entry<String, String>> it = items.iterator(); it.hasNext(); ) {
            Map.Entry<String, String> item = it.next();
            builder.append(item.getKey());
            builder.append("=");
            builder.append(item.getValue());
            // do not add "&" for the last one
            if (it.hasNext()) {
                builder.append("&");
            }
        }

        // The signed text is the URI tail from its last slash, lowercased, then the time, userKey
        // and the sorted query, all joined with &. For example, ".../Notify.php" with a=1 and b=2
        // gives "/notify.php&<time>&<key>&a=1&b=2". A URI with no slash makes substring(-1) throw.
        String sign = uri.substring(uri.lastIndexOf("/")).toLowerCase()
                + "&" + time + "&" + userKey + "&" + builder;
        sign = FileChecker.digest(sign);
        // Keeps characters 10 through 19 of the digest as the ten-character sign.
        sign = sign.substring(10, 20);

        // time and sign are added after signing, so they are not part of the signed text, and they
        // overwrite any input keys with the same names.
        sortedParams.put("time", time);
        sortedParams.put("sign", sign);

        return sortedParams;
    }

    public static void loadApiUrl() {
        url = ConfigReader.read("pay_api_env", "https://pay.example/sdk_pay_notify.php");
        Logger.verbose("Use pay api: %s", url);
    }
}
