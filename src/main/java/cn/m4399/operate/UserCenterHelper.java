/*
 * Supports the user center HTML dialog. A broadcast action tied to the game key lets one place ask
 * others to close: sendClose broadcasts it and dismisses the activity's dialog through ViewUtils,
 * and buildCloseFilter gives receivers a matching filter. applyPadding fits the dialog's container
 * to the screen, using padding computed once and kept in static fields for later calls.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.ViewUtils;

public class UserCenterHelper {
    /**
     * Computed when the class loads, so it captures the game key as it is at that moment.
     */
    private static final String CLOSE_ACTION =
            "close.user.center.html.dialog" + SessionManager.getInstance().getProvider().getGameKey();
    private static int sTopPadding;
    private static int sSidePadding;

    public static IntentFilter buildCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);

        return filter;
    }

    public static void sendClose(Activity activity) {
        activity.sendBroadcast(new Intent(CLOSE_ACTION));
        ViewUtils.dismiss(activity);
    }

    public static void applyPadding(final Activity activity, View rootView, boolean disableClip) {
        CornerLinearLayout contentLayout = (CornerLinearLayout) rootView.findViewById(
                ResUtils.getIdRes("m4399_ope_id_ll_container"));

        // An empty listener makes the container consume taps, so they do not fall through to the
        // root view.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume the click.
            }
        });
        contentLayout.setClipDisabled(disableClip);

        if (!disableClip && SystemChecks.isAlive(activity)) {
            boolean landscape = SessionManager.getInstance().getProvider().isLandscape();

            // Zero means not yet computed; both paddings are then derived once and shared by every
            // later call.
            if (0 == sTopPadding) {
                final int width = ResUtils.getScreenWidth();
                final int height = ResUtils.getScreenHeight();
                // In landscape sWidth is the shorter side: a 1080x2340 screen gives sWidth 1080
                // and sHeight 2340, so sTopPadding is 2340*3/16 = 438 after integer division.
                int sWidth = landscape ? Math.min(width, height) : Math.max(width, height);
                int sHeight = landscape ? Math.max(width, height) : Math.min(width, height);
                int viceWidth = ViewUtils.measureWidth(activity.getWindow(), "viceWidth");
                sSidePadding = sWidth - viceWidth;
                sTopPadding = sHeight * 3 / 16;
            }

            // Landscape pads only the top; portrait pads only the right side, by the screen width
            // minus the measured viceWidth.
            rootView.setPadding(0, landscape ? sTopPadding : 0, landscape ? 0 : sSidePadding, 0);
        }
    }
}
