/*
 * Shows a tip bubble in its own window near the top-left corner, once per user id.
 * showOnFirstEnter reads and clears the per-user flag, measures the bubble, fills in the selected
 * duration and adds the view through the activity's WindowManager. hide removes the view again,
 * and the shown flag lets hide return early when the bubble is not in the window.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ScreenRecordParams;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordSettings;

class TipPopup {
    private final View tipView;
    private boolean shown;

    TipPopup(Context context) {
        tipView = View.inflate(context, ResUtils.layoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    private static boolean isFirstEnter() {
        // Show only once per user
        String key = "key_first_enter_pop_" + DeviceManager.getInstance().getUser().uid;
        boolean isFirst = SharedPrefs.getBoolean(key, true);

        if (isFirst) {
            // The flag is cleared on the first read, so the next call for the same uid returns
            // false.
            SharedPrefs.saveBoolean(key, false);
        }

        return isFirst;
    }

    private Rect computeTipRect() {
        int width, height, left, top;

        // An unspecified measure gives the bubble's natural size, which becomes the rect's width
        // and height.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tipView.measure(spec, spec);

        width = tipView.getMeasuredWidth();
        height = tipView.getMeasuredHeight();

        // In portrait the bubble is 16dp from the left and 70dp from the top; in landscape it is
        // 50dp from both.
        left = ResUtils.dp2px(SessionManager.getInstance().getProvider().isPortrait() ? 16 : 50);
        top = ResUtils.dp2px(SessionManager.getInstance().getProvider().isPortrait() ? 70 : 50);

        return new Rect(left, top, left + width, top + height);
    }

    void hide() {
        if (!shown) {
            return;
        }

        WindowManager wm = (WindowManager) DeviceManager.getInstance()
                .getActivity().getSystemService(Context.WINDOW_SERVICE);

        // Failures from removeView are swallowed, and shown is cleared either way.
        if (wm != null) {
            try {
                wm.removeView(tipView);
            } catch (Exception ignored) {

            }
        }
        shown = false;
    }

    void show(Rect tipBounds) {
        WindowManager.LayoutParams params = ScreenRecordParams.createRecorderParams();

        params.x = tipBounds.left;
        params.y = tipBounds.top;

        WindowManager wm = (WindowManager) DeviceManager.getInstance()
                .getActivity().getSystemService(Context.WINDOW_SERVICE);

        wm.addView(tipView, params);
        // Runs after addView and adds to whatever right padding the view already has.
        if (SessionManager.getInstance().getProvider().isPortrait()) {
            // Extra right padding in portrait
            tipView.setPadding(tipView.getPaddingLeft(), tipView.getPaddingTop(),
                    tipView.getPaddingRight() + ResUtils.dp2px(16), tipView.getPaddingBottom()
            );
        }
        shown = true;
    }

    void showOnFirstEnter() {
        if (!isFirstEnter()) {
            return;
        }

        TextView click = (TextView) tipView.findViewById(ResUtils.viewId("m4399_record_fab_tip_content_click"));
        Rect bounds = computeTipRect();

        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        TextView content = (TextView) tipView.findViewById(ResUtils.viewId("m4399_record_fab_pop_content"));
        String tipMsg = ResUtils.format(ResUtils.stringId("m4399_record_suspension_pop_content"),
                RecordSettings.getSelectedDuration()
        );
        content.setText(tipMsg);

        // Removing any copy already shown keeps the same view from being added to the window
        // twice.
        hide();
        show(bounds);
    }
}
