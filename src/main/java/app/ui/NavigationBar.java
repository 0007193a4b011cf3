/*
 * Wraps the view with id m4399_navigation_bar found under a parent, exposing chained setters for
 * its return button, close button, title and a tool area inflated from a ViewStub.
 * EmptyNavigationBar builds a bare RelativeLayout with that id so callers can use the same API
 * when no bar is shown; its return, close and title setters do nothing.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

public class NavigationBar {

    private final ViewGroup navigationBar;

    public NavigationBar(View parent) {
        // If the parent has no view with this id, the field stays null and every later setter
        // fails on it.
        navigationBar = (ViewGroup) parent.findViewById(ResUtils.id("m4399_navigation_bar"));
    }

    private View inflateTool(int layoutId) {
        ViewStub vs = (ViewStub) navigationBar.findViewById(ResUtils.id("m4399_nav_tools_container"));
        vs.setLayoutResource(layoutId);
        // inflate replaces the stub in the hierarchy, so a second addTool or addToolButtons call
        // finds no stub and fails. Only one tool layout can be added per bar.
        return vs.inflate();
    }

    public NavigationBar addTool(int layoutId, View.OnClickListener listener) {
        inflateTool(layoutId).setOnClickListener(listener);

        return this;
    }

    public NavigationBar addToolButtons(int layoutId, ToolButton... subButtons) {
        final View inflate = inflateTool(layoutId);
        for (ToolButton subBtn : subButtons) {
            View v = inflate.findViewById(subBtn.id);
            // Buttons whose id is missing from the inflated layout are skipped.
            if (v != null) v.setOnClickListener(subBtn.listener);
        }

        return this;
    }

    public NavigationBar setReturnListener(View.OnClickListener listener) {
        navigationBar.findViewById(ResUtils.id("m4399_nav_return")).setOnClickListener(listener);

        return this;
    }

    public NavigationBar setTitle(Object content) {
        TextView v = (TextView) navigationBar.findViewById(ResUtils.id("m4399_nav_title"));
        // An Integer is treated as a string resource id and a String as literal text. Any other
        // type leaves the title unchanged.
        if (content instanceof Integer) {
            v.setText((int) content);
        } else if (content instanceof String) {
            v.setText(String.valueOf(content));
        }

        return this;
    }

    public NavigationBar setCloseListener(View.OnClickListener listener) {
        View v = navigationBar.findViewById(ResUtils.id("m4399_nav_close"));
        // The close button is hidden until a listener is set. Setting one also makes it visible.
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(listener);
        return this;
    }

    // Placeholder view while without navigation bar.
    static class EmptyNavigationBar extends NavigationBar {
        /**
         * The bare layout has the bar id but no children, so only the overridden setters are safe
         * to call.
         */
        public EmptyNavigationBar(Context context) {
            super(createBar(context));
        }

        private static ViewGroup createBar(Context context) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setId(ResUtils.id("m4399_navigation_bar"));
            return layout;
        }

        @Override
        public NavigationBar setReturnListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setCloseListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setTitle(Object content) {
            return this;
        }
    }

    /**
     * Pairs a view id inside the tool layout with the listener that addToolButtons attaches to it.
     */
    public static class ToolButton {
        final int id;
        final View.OnClickListener listener;

        public ToolButton(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
