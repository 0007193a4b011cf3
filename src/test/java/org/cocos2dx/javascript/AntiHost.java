package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Storage;
import cn.m4399.operate.provider.UserModel;
import server.AntiApi;
import server.GameServer;

/**
 * The host's part for the anti-addiction tests: the game started from its launcher with a player
 * that an earlier run saved, past the pad purchase check (the game box, played here, answers
 * paid), until the login's play-time check is answered.
 */
public final class AntiHost {
    /** An ID number of someone born on that date (yyyyMMdd), the serial telling people apart. */
    static String idNumber(String birth, int serial) {
        // A 6-digit region, the 8-digit birth date and a 3-digit serial (serial % 1000 keeps three
        // digits), then the weighted-sum check character. For minor(1) the body is
        // "11010120150101001", the sum is 66, 66 % 11 = 0, and the check character is '1'.
        String body = "110101" + birth + String.format("%03d", serial % 1000);
        int[] factor = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * factor[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }

    public static String adult(int serial) {
        // Born in 1990, so an adult.
        return idNumber("19900101", serial);
    }

    static String minor(int serial) {
        // Born in 2015, so a minor.
        return idNumber("20150101", serial);
    }

    final List<Activity> started = new ArrayList<>();
    final String uid;
    final AntiApi anti;
    final Activity game;

    /** The player's real name as the server holds it: an ID number, or null for none. */
    public AntiHost(String uid, String idNumber) throws Exception {
        this.uid = uid;
        Start.installGameBox();
        game = Start.launch();
        started.add(game);
        anti = AntiApi.of(Start.server);
        // Allowance in seconds: 5400 is the 90 minutes a minor is told at login.
        anti.minorAllowance = 5400;
        anti.registerRealName(uid, idNumber);
        // Waits up to 100 steps of 100 ms for a second activity, the pad check, to be started.
        for (int t = 0; t < 100 && started.size() < 2; t++) {
            Start.run(100);
            Start.follow(started);
        }
        // The player and the accepted agreement that an earlier run would have saved.
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = "state-" + uid;
        Storage.saveUser(user);
        SharedPrefs.saveString("key_auth_agreement_protocol", "1");
        Activity padCheck = Start.front(started);
        ShadowActivity.IntentForResult asked = shadowOf(padCheck).getNextStartedActivityForResult();
        // Answers the pad check's request as the game box would: RESULT_OK with a result extra of
        // 3.
        shadowOf(padCheck).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", 3));
        // Waits up to ten seconds for the login's first heartbeat.
        for (int t = 0; t < 100 && heartbeats().isEmpty(); t++) {
            Start.run(100);
            Start.follow(started);
        }
        // Extra time for the answer to that heartbeat to show its popup.
        Start.run(500);
    }

    /** The heartbeats the server was sent for the player (stored time aside), oldest first. */
    List<GameServer.Call> heartbeats() {
        List<GameServer.Call> out = new ArrayList<>();
        for (GameServer.Call call : Start.server.calls()) {
            // Only calls carrying rich_text_tip are counted, which leaves out the stored-time
            // heartbeats.
            if (call.path.equals("/online/heartbeat") && call.params.containsKey("rich_text_tip")
                    && uid.equals(call.params.get("uid"))) {
                out.add(call);
            }
        }
        return out;
    }

    /** Plays in the foreground for the given seconds, letting the server's answers arrive. */
    void play(int seconds) throws Exception {
        // Runs in 5-second steps, so the time is rounded up to a multiple of 5; play(62) runs 65
        // seconds. Each step adds 100 ms of looper time on top.
        for (int t = 0; t < seconds; t += 5) {
            Start.idle(5000);
            Start.run(100);
            Start.follow(started);
        }
        Start.run(300);
    }

    /** Lets the looper and the server's answers run. */
    public void run(long millis) throws Exception {
        Start.run(millis);
        Start.follow(started);
    }

    /** Does what Android does with an activity that finished: it is paused, stopped and destroyed. */
    static void destroy(Activity activity) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
    }

    /** Runs until the condition holds, for at most ten seconds. */
    void runUntil(BooleanSupplier done) throws Exception {
        // At most 100 steps of 100 ms, and it returns without failing if the condition never
        // holds.
        for (int t = 0; t < 10000 && !done.getAsBoolean(); t += 100) {
            run(100);
        }
    }

    /** Runs until the text shows, for at most ten seconds. */
    void runUntilShown(String text) throws Exception {
        runUntil(() -> texts().contains(text));
    }

    /** Every text on screen, in windows, dialogs and floating popups alike. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                collect(root, null, out);
            }
        }
        return out;
    }

    /** Taps the newest shown view with that text. */
    static void click(String text) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                collect(root, text, found);
            }
        }
        if (found.isEmpty()) {
            throw new AssertionError("No \"" + text + "\" in " + texts());
        }
        // Taps the last match in the order the windows are listed.
        found.get(found.size() - 1).performClick();
    }

    /**
     * One list serves both uses: it holds Strings when text is null and Views otherwise.
     */
    @SuppressWarnings("unchecked")
    private static void collect(View view, String text, List<?> out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are neither listed nor tapped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String shown = ((TextView) view).getText().toString();
            if (text == null) {
                ((List<String>) out).add(shown);
            } else if (text.equals(shown)) {
                ((List<View>) out).add(view);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text, out);
        }
    }
}
