package org.cocos2dx.javascript;

import android.app.Activity;

/** Start's launch and looper run, for tests in other packages. */
public class StartAccess {
    public static Activity launch() throws Exception {
        return Start.launch();
    }

    public static void run(long ms) throws Exception {
        Start.run(ms);
    }

    public static java.util.List<String> screenOf(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(screenOf(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static java.util.List<String> screen(Activity a) {
        return Start.screen(a);
    }
}
