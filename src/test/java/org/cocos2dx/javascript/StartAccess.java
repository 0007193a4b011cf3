package org.cocos2dx.javascript;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import server.GameServer;

/** Start's launch, looper run and screen, for the tests of other packages. */
public class StartAccess {
    /** A start in a new process; the launcher activity. */
    public static Activity launch() throws Exception {
        // A start in a new process, as the one-argument version says.
        return Start.launch();
    }

    /** A start of the game built with that key. */
    public static Activity launch(String gameKey) throws Exception {
        return Start.launch(gameKey);
    }

    /**
     * The game server Start holds. UcStart and VideoHost count its calls from an offset taken at
     * their start.
     */
    public static GameServer server() {
        return Start.server;
    }

    public static void run(long ms) throws Exception {
        Start.run(ms);
    }

    /** The main looper's tasks in that much clock time, at once. */
    public static void idle(long ms) {
        Start.idle(ms);
    }

    public static List<String> screen(Activity a) {
        return Start.screen(a);
    }

    public static void installGameBox() {
        Start.installGameBox();
    }

    public static void routeGameBox() {
        Start.routeGameBox();
    }

    public static View find(View view, String text) {
        return Start.find(view, text);
    }

    /** The texts that a view shows. */
    public static List<String> screenOf(View v) {
        // Depth first, a group's own text before its children's. Hidden views and empty texts are
        // included, unlike VideoHost.texts.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(screenOf(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
