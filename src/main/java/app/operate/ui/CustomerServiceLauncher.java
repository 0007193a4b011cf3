/*
 * Opens customer service web pages and picks either the generic customer service fragment or the
 * 54 variant. openCustomerService takes the title, navigation, orientation, alternate link and VIP
 * flag from the caller's JSON. It encodes orientation and the alternate link into the entry URL
 * after a sdk_54kf marker, then hands off to a CustomerServiceRouter. The router's start parses
 * that URL back out, chooses the target and fragment, reports a click event and launches the
 * container. The two static fields carry state between these steps and out to other readers.
 */
package app.operate.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.ui.FragmentLauncher;
import app.ui.HtmlFragment;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceLauncher extends TranslucentBaseFragment {
    /**
     * Reset to "" on every router start and set to the URL's orientation parameter only when the
     * 54 page is chosen.
     */
    public static String orientation;
    /**
     * Written only when openCustomerService gets non-null JSON, so a value from an earlier call
     * stays in effect for later launches.
     */
    private static boolean customerVip = false;

    /**
     * A fresh router each time, so arguments from one launch never leak into the next.
     */
    public static CustomerServiceRouter createRouter() {
        return new CustomerServiceRouter();
    }

    // Intent open webview customer service.
    public void openCustomerService(Activity activity, String url, JSONObject callPlaceData) {
        String title = ResUtils.getString(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
        int navi = 0;
        if (null != callPlaceData) {
            title = callPlaceData.optString("title");
            navi = callPlaceData.optInt("navigation");
            url += "?sdk_54kf" +
                    "&orientation=" + callPlaceData.optString("orientation") +
                    "&alternate_link=" + callPlaceData.optString("alternate_link");
            customerVip = callPlaceData.optBoolean("customer_vip");
        }
        createRouter()
                .setFragmentClass(CustomerServiceFragment.class)
                .setTitle(title)
                .setNavigation(navi)
                .setEntryUrl(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Builder that opens the 54 customer service page when the entry url is marked with {@code sdk_54kf}.
     */
    public static class CustomerServiceRouter extends HtmlFragment.Builder {

        private Map<String, String> parseUrlParams(String url) {
            Map<String, String> data = new HashMap<>();
            data.put("url", url.split("\\?sdk_54kf")[0]);
            Uri uri = Uri.parse(url);
            for (String key : uri.getQueryParameterNames()) {
                data.put(key, uri.getQueryParameter(key));
            }
            return data;
        }

        @Override
        public void start(Activity activity, Class<? extends FragmentLauncher> container) {
            // The entry URL was stored in the builder's args by setEntryUrl; URLs without the
            // sdk_54kf marker skip the rewrite and launch the class set on the builder.
            String url = args.getString("HtmlFragment.KEY_ENTRY_URL");

            orientation = "";
            boolean customer54 = false;
            if (!TextUtils.isEmpty(url) && url.contains("sdk_54kf")) {
                Map<String, String> param = parseUrlParams(url);
                // use the alternate link below Android 6.0
                if (BuildInfo.sdkInt < Build.VERSION_CODES.M
                        && !TextUtils.isEmpty(param.get("alternate_link"))) {
                    args.putString("HtmlFragment.KEY_ENTRY_URL", param.get("alternate_link"));
                } else {
                    args.putString("HtmlFragment.KEY_ENTRY_URL", param.get("url"));
                    // Navigation is copied only when it is a whole number such as "-1" or "2", so
                    // parseInt cannot throw here.
                    if (!TextUtils.isEmpty(param.get("navigation"))
                            && param.get("navigation").matches("-?\\d+")) {
                        args.putInt("HtmlFragment.KEY_NAVIGATION", Integer.parseInt(param.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(param.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", param.get("title"));
                    }
                    customer54 = true;
                    orientation = param.get("orientation");
                }
            }
            // The event code depends on the path taken: 61 for the 54 page with the VIP flag, 100
            // for the 54 page without it, and 98 for any other launch.
            ClickEventReporter.reportEvent(customer54 ? (customerVip ? 61 : 100) : 98);

            FragmentLauncher.launch(activity, container)
                    .setFragmentClass(customer54 ? CustomerServiceFragment54.class : cls)
                    .setArguments(args)
                    .show();
        }
    }
}
