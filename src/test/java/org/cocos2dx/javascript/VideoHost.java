package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Storage;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import server.GameServer;

/**
 * The host's part for the update and video tests: a new process with the game box installed and
 * room on the device, the game launched from the start, the game box's answer to the pad purchase
 * check, and the user center's page calling the recorder as its script does.
 */
public class VideoHost {
    public final GameServer server;
    /**
     * Size of the server's call list when this process began. calls() starts from it.
     */
    private final int firstCall;
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity game;
    public ActivityController<? extends Activity> gameLife;
    /** The app's activities brought up so far, the game first. */
    public final List<Activity> started = new ArrayList<>();

    public VideoHost() throws Exception {
        Start.installGameBox();
        Start.newProcess();
        server = Start.server;
        firstCall = server.calls().size();
        server.video.offerUpgrade(null, 0, false, null, null);
        // 1 << 20 = 1,048,576 blocks in all, free and available. At Robolectric's 4096-byte block
        // that is 4 GiB, so free-space checks on both dirs pass.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(app.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        // The rest of a new process: the recorder's state and the FileProvider's roots.
        RecordManager recorder = RecordManager.getInstance();
        set(recorder, "state", -1);
        set(recorder, "needsReload", false);
        set(recorder, "watcher", null);
        set(recorder.store, "items", null);
        set(recorder.store, "recordPath", null);
        set(SuspensionManager.getInstance(), "view", null);
        // FileProvider keeps its path roots in a static cache. It is cleared so the roots are
        // built again for this process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * getDeclaredField looks only at the object's own class. A field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** What the server was asked since this process began. */
    public List<GameServer.Call> calls() {
        List<GameServer.Call> all = server.calls();
        // Taken fresh on each call, so it includes everything asked since firstCall.
        return all.subList(firstCall, all.size());
    }

    /** Launches the game as Android does; the SDK starts from its onCreate. */
    public void launch() throws Exception {
        // Null, and so a NullPointerException below, when the manifest declares no launcher
        // activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch would.
        gameLife = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        game = gameLife.get();
        started.add(game);
    }

    /** The start to its end: the game box answers the purchase check as paid, the saved user logs in. */
    public void startGame() throws Exception {
        launch();
        // The second activity is the purchase check page. The assert below checks its request.
        runUntil(() -> started.size() > 1);
        // The user that an earlier run saved, with the agreement it accepted then.
        UserModel user = new UserModel();
        user.uid = "1001";
        user.state = "state-1001";
        Storage.saveUser(user);
        SharedPrefs.saveString("key_auth_agreement_protocol", "1");
        Activity check = Start.front(started);
        ShadowActivity.IntentForResult asked = shadowOf(check).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", asked.intent.getAction());
        // An OK result with "result" 3 is the game box's paid answer.
        shadowOf(check).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", 3));
        // The game has its result and the purchase page has closed; the game is in front.
        runUntil(() -> !ShadowLog.getLogsForTag("FMLog").isEmpty() && check.isFinishing());
        // Half a second more, so activities started after the page closed are brought up too.
        follow(500);
    }

    /** Runs the looper and brings up the app's activities; the intents for other apps. */
    public List<Intent> follow(long millis) throws Exception {
        Start.run(millis);
        return Start.follow(started);
    }

    /** Runs until the condition holds, for at most ten seconds; the intents for other apps. */
    public List<Intent> runUntil(BooleanSupplier done) throws Exception {
        return Start.runUntil(started, done);
    }

    /** The user center's page asks for the screen recorder, as its script does. */
    public void openRecorder() throws Exception {
        // Only screenRecordAct is called, so the other arguments are left null.
        new UserCenterJsInterface(game, null, null, null, null).screenRecordAct();
        // Start.run only, not follow, so activities the recorder starts are not added to started.
        run(300);
    }

    /** The record menu, past the help shown the first time. */
    public Dialog openRecordMenu() throws Exception {
        openRecorder();
        // The help is shown only the first time. Its confirm button is pressed to reach the menu
        // itself.
        if (dialog().contains(text("m4399_record_menu_introduce_btn"))) {
            click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
            run(300);
        }
        return ShadowDialog.getLatestDialog();
    }

    public static void run(long millis) throws InterruptedException {
        Start.run(millis);
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialog() {
        return texts(ShadowDialog.getLatestDialog());
    }

    public static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        // A null or dismissed latest dialog gives an empty list.
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        // A hidden or gone view is skipped with all its children, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void click(Dialog dialog, String id) {
        // Throws NullPointerException when the dialog has no view of that id.
        dialog.findViewById(ResUtils.id(id)).performClick();
    }

    public static String text(String name, Object... args) {
        // The arguments fill the string's placeholders, so the text matches what the app shows.
        return ResUtils.getString(ResUtils.string(name), args);
    }
}
