package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpClientHelper;
import com.android.volley.RequestQueue;
import floatball.AssistController;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start: launches the manifest's launcher activity under Robolectric, the way
 * Android does, keeps the main looper running for a while and prints what the screen shows and what
 * was sent to the game's script and asked of the game's server (its stand-in, which the SDK is
 * pointed at by a setting). Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The start test's length in seconds, from the "seconds" system property; 10 if unset.
     */
    static final int SECONDS = Integer.getInteger("seconds", 10);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The game's server stand-in, one for the run. */
    static GameServer server;

    /** Starts the launcher activity named by the manifest in a new process. */
    static Activity launch() throws Exception {
        newProcess();
        return launcher();
    }

    /** Starts the game built with that key (the server holds settings for some games). */
    static Activity launch(String gameKey) throws Exception {
        // GameKey is static; the finally restores the built key even when the launch throws.
        String built = AppConfig.GameKey;
        AppConfig.GameKey = gameKey;
        try {
            return launch();
        } finally {
            AppConfig.GameKey = built;
        }
    }

    /**
     * What a new process gives a launch: the SDK's process-wide state empty (an earlier launch in
     * this JVM set it), the User-Agent that Android's runtime sets, and the setting that points the
     * app at the game's server stand-in.
     */
    static void newProcess() throws Exception {
        // Released first, before the process-wide state below is reset.
        SessionManager.getInstance().release();
        // The setting and the context are the new process's before the old one's work ends, so
        // that none of its requests still on their way misses the setting and goes to a real host.
        if (server == null) {
            // Created once, then reused by every later launch in the run.
            server = new GameServer();
        }
        server.writeSetting(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        field(AppContext.class, "context").set(null, RuntimeEnvironment.getApplication());
        // The old process's background work, queued or running, is let finish (for at most 10 s)
        // and its request queue stops.
        ThreadPoolExecutor work = (ThreadPoolExecutor) AppContext.getExecutor();
        // Waits in 50 ms steps up to 10000 ms, then goes on whether or not the work is done.
        for (int t = 0; t < 10000 && (work.getActiveCount() > 0 || !work.getQueue().isEmpty()); t += 50) {
            Thread.sleep(50);
        }
        // The queue is stopped and cleared, so the next request builds a new one.
        Field queue = field(HttpClientHelper.class, "requestQueue");
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        // Each row: class name, static field, and the value a fresh process gives it. A renamed
        // class or field throws here and fails every launch.
        Object[][] fields = {{"cn.m4399.operate.OperateSdk", "initState", 0}, {"cn.m4399.operate.OperateSdk",
                "initialized", false}, {"cn.m4399.operate.AppContext", "context", RuntimeEnvironment.getApplication()},
                {"cn.m4399.operate.AppStateReporter", "initialized", false},
                {"cn.m4399.operate.FloatingPopup", "current", null}, {"cn.m4399.operate.CountdownDialog", "shown", false},
                {"cn.m4399.operate.RetryThrottle", "timer", null}, {"cn.m4399.operate.RetryThrottle", "cooldownSeconds", 0},
                {"cn.m4399.operate.RetryThrottle", "checking", false},
                {"floatball.HideDialog", "dialogShowing", false}, {"floatball.HideDialog", "assistHidden", false}};
        for (Object[] field : fields) {
            Field f = Class.forName((String) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        // No current user yet, no float ball and no user-center window: a fresh user store with its
        // observers gone.
        DeviceManager devices = DeviceManager.getInstance();
        // The current user is cleared and the old observers dropped, so nothing from the earlier
        // launch reacts to the new user.
        Observable users = (Observable) field(DeviceManager.class, "userManager").get(devices);
        field(users.getClass(), "user").set(users, null);
        users.deleteObservers();
        // A new controller, observing the cleared user store.
        field(DeviceManager.class, "networkSwitch").set(devices, new AssistController(users));
        ((Map<?, ?>) field(ViewUtils.class, "windows").get(null)).clear();
        // For example "Dalvik/2.1.0 (Linux; U; Android " followed by the release, model and build
        // id.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + " Build/" + Build.ID + ")");
        // The system's task list, which the SDK's float ball reads: the game on top.
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top activity is the manifest's launcher.
        task.topActivity = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The game box app is installed on the phone. */
    static void installGameBox() {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /** The installed game box takes its router's and its forum page's intents (the pages the SDK opens in it). */
    static void routeGameBox() {
        ComponentName page = new ComponentName("com.m4399.gamecenter", "RouterActivity");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An implicit activity intent needs CATEGORY_DEFAULT in the filter to resolve, so it is
        // added along with both actions.
        apps.addActivityIfNotPresent(page);
        IntentFilter taken = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        taken.addAction("com.m4399.gamecenter.action.FORUMS_DETAILS");
        taken.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addIntentFilterForActivity(page, taken);
    }

    /** The view showing that text under the given view, or null. */
    static View find(View view, String text) {
        // An exact text match, searched depth first in child order; the first match is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the launcher activity named by the manifest. */
    static Activity launcher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup brings the activity through create, start and resume to visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Does what Android does with the activities asked for since the last call: this app's own come
     * up; the intents for other apps are returned (the host's part plays those apps).
     */
    static List<Intent> follow(List<Activity> started) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // Drains every activity start recorded since the last call.
        for (Intent intent; (intent = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            // An intent with no component counts as another app's, even if this app could take it.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                started.add(start(intent));
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    /**
     * Runs the looper and brings up the app's activities until the condition holds, for at most
     * ten seconds; the intents for other apps.
     */
    static List<Intent> runUntil(List<Activity> started, BooleanSupplier done) throws Exception {
        List<Intent> others = new ArrayList<>();
        // At most 100 steps of 100 ms; the condition is checked before each step, and the assert
        // fails if it never holds.
        for (int t = 0; t < 10000 && !done.getAsBoolean(); t += 100) {
            run(100);
            others.addAll(follow(started));
        }
        assertTrue(done.getAsBoolean());
        return others;
    }

    /** The activity in front: the newest one started that is not finishing. */
    static Activity front(List<Activity> started) {
        // All finishing falls back to the first activity; an empty list throws.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return started.get(0);
    }

    /**
     * Lets the main looper run for the given time, in real and in looper time. The clock moves on
     * a millisecond for each task that is due at once, as a device's does while it works, so a
     * task that posts itself again (an animation's next frame) comes to its end.
     */
    static void run(long millis) throws InterruptedException {
        // 50 ms steps, so the time rounds up: run(120) runs 150 ms.
        for (long t = 0; t < millis; t += 50) {
            idle(50);
            Thread.sleep(50);
        }
    }

    /**
     * Runs the main looper's tasks due in that much clock time, in turn; the clock moves on a
     * millisecond for each task due by now, as frames take time on a device.
     */
    static void idle(long millis) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // A zero time means no task is queued.
        for (Duration next; !(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; ) {
            // A task already due moves the clock a millisecond, so a task that keeps posting
            // itself for now still runs out before end.
            if (next.toMillis() <= SystemClock.uptimeMillis()) {
                ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
            }
            main.runOneTask();
        }
        // Then the clock jumps to end if it is not there yet; the max keeps it from moving back.
        ShadowSystemClock.advanceBy(Math.max(0, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** The texts on the screen: the activity's window, each dialog shown, and the last toast. */
    static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), "window", out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog without a window has nothing to read.
            if (dialog.isShowing() && dialog.getWindow() != null) {
                texts(dialog.getWindow().getDecorView(), "dialog", out);
            }
        }
        // The latest toast stays listed even after it would have gone from a device's screen.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    private static void texts(View view, String where, List<String> out) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(where + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), where, out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        List<Activity> started = new ArrayList<>();
        started.add(launch());
        System.out.println("started " + started.get(0).getClass().getName());
        List<String> shown = new ArrayList<>();
        int sent = 0;
        int served = 0;
        for (int s = 0; s < SECONDS; s++) {
            run(1000);
            // Activities that follow adds after this index are the new ones.
            int before = started.size();
            for (Intent intent : follow(started)) {
                System.out.println("[" + (s + 1) + "s] to another app: " + intent);
            }
            for (Activity activity : started.subList(before, started.size())) {
                System.out.println("[" + (s + 1) + "s] started " + activity.getClass().getName());
            }
            List<String> now = screen(front(started));
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("[" + (s + 1) + "s] screen " + now);
            }
            List<String> script = Cocos2dxJavascriptJavaBridge.sentToScript();
            // The counters carry across seconds, so each script message and server call is printed
            // once.
            for (; sent < script.size(); sent++) {
                System.out.println("[" + (s + 1) + "s] to script: " + script.get(sent));
            }
            List<GameServer.Call> calls = server.calls();
            for (; served < calls.size(); served++) {
                System.out.println("[" + (s + 1) + "s] to server: " + calls.get(served));
            }
        }
    }
}
