/*
 * Stand-in for the Cocos2d-x bridge that carries calls from Java to the game's script. There is no
 * script engine here: evalString records what it is sent, so the host and tests can read it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> sent = new ArrayList<>();

    public static synchronized int evalString(String value) {
        sent.add(value);
        return 0;
    }

    public static synchronized List<String> sentToScript() {
        return new ArrayList<>(sent);
    }
}
