/*
 * Builds a fresh map with one User-Agent entry joining "Android", the DisplayUtils width and
 * height as width*height, and "AdUnion4399/" plus the SDK version, separated by semicolons.
 */
package zendezo.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

    public static Map<String, String> buildHeaders(Context context) {
        String deviceSize = DisplayUtils.getScreenWidth(context) + "*" + DisplayUtils.getScreenHeight(context);
        String userAgent = "AdUnion4399/" + com.elvatix.zendezo.core.ZendeZoCore.getSdkVersion();

        Map<String, String> headers = new HashMap<>();
        // The header value looks like "Android;1080*1920;ZendeZo4399/<sdk version>".
        headers.put("User-Agent", "Android;" + deviceSize + ";" + userAgent);
        return headers;
    }
}
