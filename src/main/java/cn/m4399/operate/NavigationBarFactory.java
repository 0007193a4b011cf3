/*
 * Builds the bar above a web page as a RelativeLayout. When a navigation view is given, it is used
 * as the bar's content and the bar wraps its height. Otherwise the bar is 48dp high, with a square
 * "<" back button at the left that calls onBack. A centred title is added in both cases, and a
 * one-pixel line at the bottom is added only when lineRgb is not 0.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds the bar above a web page: the given navigation view, or a built-in bar with a back
 * button; the title in the middle of either. Colours are RGB: the bar's background and a line below it (0: none).
 */
public class NavigationBarFactory {
    public static RelativeLayout create(Context context, View navigation, int backgroundRgb, int lineRgb,
                                        String title, View.OnClickListener onBack) {
        RelativeLayout bar = new RelativeLayout(context);
        // 48dp in pixels for this screen's density, for example 48 × 2.0 = 96 px at density 2. The
        // same value sets the built-in bar's height and the back button's width and height.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                navigation != null ? ViewGroup.LayoutParams.WRAP_CONTENT : height));
        // ORing with Color.BLACK forces the alpha byte to 0xFF, so the bar is opaque whatever the
        // top byte of the argument. For example, 0x336699 becomes 0xFF336699.
        bar.setBackgroundColor(Color.BLACK | backgroundRgb);
        if (navigation != null) {
            bar.addView(navigation);
        } else {
            TextView back = new TextView(context);
            back.setText("<");
            back.setTextColor(Color.WHITE);
            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            back.setGravity(Gravity.CENTER);
            // onBack is wired only to the built-in button; a navigation view that is passed in
            // handles its own taps.
            back.setOnClickListener(onBack);
            bar.addView(back, new RelativeLayout.LayoutParams(height, height));
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The title is added after the navigation view or back button, so it is drawn above them.
        bar.addView(titleView, center);
        if (lineRgb != 0) {
            View line = new View(context);
            // The line colour is made opaque the same way as the background.
            line.setBackgroundColor(Color.BLACK | lineRgb);
            RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bar.addView(line, bottom);
        }
        return bar;
    }
}
