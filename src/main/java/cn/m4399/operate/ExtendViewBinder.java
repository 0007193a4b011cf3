package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;

/**
 * Binds the extra links of a login page (PrivacyPolicyConfig.getLinks) to the page's views of
 * the same ids; a link whose view the page lacks is skipped.
 */
public final class ExtendViewBinder {
    public static void bindViews(ViewGroup root, PrivacyPolicyConfig.ClickableLink[] links) {
        if (links == null) {
            return;
        }
        for (PrivacyPolicyConfig.ClickableLink link : links) {
            // Null entries and ids with no view under root are skipped alike.
            View view = link == null ? null : root.findViewById(link.textRes);
            if (view != null) {
                // Replaces any click listener the view already had.
                view.setOnClickListener(link.clickListener);
            }
        }
    }
}
