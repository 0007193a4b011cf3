package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Storage;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the user-center tests: the game started from the launcher with a user an
 * earlier run saved, the game box installed and answering the purchase check as paid, run until
 * the user is logged in.
 */
public class UcStart {
    /**
     * The app's activities brought up so far, the launcher's first. login returns that first one.
     */
    public final List<Activity> started = new ArrayList<>();
    private final String uid;
    private final String gameKey;
    /**
     * Size of the server's call list just after launch. asked looks only past it.
     */
    private int calls;

    public UcStart() {
        this("1001");
    }

    /** With the user of that id saved. */
    public UcStart(String uid) {
        this(uid, AppConfig.GameKey);
    }

    /** With the user of that id saved, in the game built with that key. */
    public UcStart(String uid, String gameKey) {
        this.uid = uid;
        this.gameKey = gameKey;
    }

    /** Starts the game and lets it run until the saved user is logged in. */
    public Activity login() throws Exception {
        Start.installGameBox();
        started.add(Start.launch(gameKey));
        // Taken after the launch, so asked leaves out the requests the launch itself made.
        calls = Start.server.calls().size();
        // The device's gravity sensor, which brings a hidden float ball back with a flip.
        SensorManager sensors = (SensorManager) started.get(0).getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        // The user and the accepted agreement an earlier run would have left. They are saved
        // before the looper is run on.
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = "state-" + uid;
        Storage.saveUser(user);
        SharedPrefs.saveString("key_auth_agreement_protocol", "1");
        // Waits for the SDK to bring up a second activity, the one that asks the game box for a
        // result.
        runUntil(() -> started.size() > 1);
        Activity pad = Start.front(started);
        ShadowActivity.IntentForResult asked = shadowOf(pad).getNextStartedActivityForResult();
        // An OK result with "result" 3 is the game box's paid answer to the purchase check.
        shadowOf(pad).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", 3));
        // Done only when the saved user is logged in and the check page is finishing.
        runUntil(() -> DeviceManager.getInstance().isLoggedIn() && pad.isFinishing());
        return started.get(0);
    }

    /** Runs the looper and brings up the app's activities; the intents for other apps. */
    public List<Intent> run(long millis) throws Exception {
        Start.run(millis);
        return Start.follow(started);
    }

    /** Runs until the condition holds, for at most ten seconds; the intents for other apps. */
    public List<Intent> runUntil(BooleanSupplier done) throws Exception {
        return Start.runUntil(started, done);
    }

    /** The requests to the server at that endpoint since the start, oldest first. */
    public List<GameServer.Call> asked(String endpoint) {
        List<GameServer.Call> all = Start.server.calls();
        List<GameServer.Call> out = new ArrayList<>();
        // subList skips the requests made during launch. It throws if the call list is ever
        // shorter than that count.
        for (GameServer.Call call : all.subList(calls, all.size())) {
            // Matched as a path suffix after a slash, so "login" does not match a path ending in
            // "userlogin".
            if (call.path.endsWith("/" + endpoint)) {
                out.add(call);
            }
        }
        return out;
    }

    public static List<String> screen(Activity activity) {
        return Start.screen(activity);
    }
}
