package cn.m4399.operate.extension.ics;

import android.os.Bundle;
import android.text.TextUtils;

import app.operate.ui.CustomerServiceLauncher;

/**
 * The "54" customer-service page. Its entry url may carry the orientation the page wants (an
 * ActivityInfo screen orientation), which the router keeps in CustomerServiceLauncher.orientation;
 * the page's activity takes it on.
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orientation = CustomerServiceLauncher.orientation;
        // Only an optional minus and one or two digits pass, such as "-1" or "1", so parseInt
        // cannot throw. Anything else leaves the orientation unchanged. Without an activity
        // nothing is set.
        if (null != getActivity() && !TextUtils.isEmpty(orientation) && orientation.matches("-?\\d{1,2}")) {
            getActivity().setRequestedOrientation(Integer.parseInt(orientation));
        }
    }
}
