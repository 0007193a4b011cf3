package cn.m4399.operate.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.cocos2dx.javascript.StartAccess;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.Storage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;
import server.GameServer;

/**
 * The host's part for the account tests: the game, its server stand-in, the SDK's init state as
 * its start leaves it, and the player's hands on the SDK's dialogs and pages.
 */
class AccountHost {
    final GameServer server;
    final Activity game;
    /** The results of a login asked for through {@link #callback}. */
    final List<Result<UserModel>> results = new ArrayList<>();
    final ResultCallback5<UserModel> callback = results::add;
    /**
     * These are the server call and FMLog counts before this launch, so calls() and handed() see
     * only what this launch did.
     */
    private final int firstCall;
    private final int firstLog;

    /**
     * The game starts with its key (the server holds settings for some games), in a new process
     * on a phone with the game box, which answers the pad purchase check: the game is paid. The
     * start goes on to its login.
     */
    AccountHost(String gameKey) throws Exception {
        this(gameKey, null);
    }

    /** What an earlier run of the game left: the user it saved. */
    interface EarlierRun {
        UserModel saved(AccountHost host) throws Exception;
    }

    /** With the user that an earlier run of the game saved. */
    AccountHost(String gameKey, EarlierRun earlier) throws Exception {
        // A new process holds no logged-in user.
        DeviceManager.getInstance().clearUser();
        StartAccess.installGameBox();
        firstLog = ShadowLog.getLogsForTag("FMLog").size();
        // With no server yet, as before the first launch, there are no earlier calls.
        firstCall = StartAccess.server() == null ? 0 : StartAccess.server().calls().size();
        game = StartAccess.launch(gameKey);
        mine.add(game);
        server = StartAccess.server();
        // The first page the start opens is the pad purchase check.
        ActivityController<OperateActivity> pad = page();
        // The earlier run's user is saved before the purchase check is answered, so the login that
        // the answer leads to finds it.
        if (earlier != null) {
            Storage.saveUser(earlier.saved(this));
        }
        ShadowActivity.IntentForResult asked = shadowOf(pad.get()).getNextStartedActivityForResult();
        // The check's answer is handed back to the page as the game box would return it.
        shadowOf(pad.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", 3));
        // This takes the intent started after the answer, so the next page() call waits for a
        // later one.
        shadowOf(game).getNextStartedActivity();
        run(300);
        // The pad page is ended if it finished itself.
        settle(pad);
    }

    /** What the game's login listener was handed. */
    List<String> handed() {
        List<String> out = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FMLog");
        for (ShadowLog.LogItem item : logs.subList(firstLog, logs.size())) {
            // Only the messages handed to the login listener start with "operate sdk".
            if (item.msg.startsWith("operate sdk")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    void run(long ms) throws Exception {
        StartAccess.run(ms);
    }

    /** The activities of this launch: the game and the pages it opened. */
    private final List<Activity> mine = new ArrayList<>();

    /** The dialogs showing over this launch's activities, the newest last. */
    private List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs owned by this launch's activities count, since an earlier launch in the
            // same test may leave its own dialogs showing.
            if (dialog.isShowing() && mine.contains(dialog.getOwnerActivity())) {
                out.add(dialog);
            }
        }
        return out;
    }

    /** The dialog on top, as the player sees it. */
    Dialog dialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The texts that the dialogs over this launch show. */
    List<String> screen() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            for (String text : StartAccess.screenOf(dialog.getWindow().getDecorView())) {
                // Views with empty text are left out.
                if (!text.isEmpty()) {
                    out.add("dialog: " + text);
                }
            }
        }
        return out;
    }

    /** Taps the view showing that text in the dialog on top. */
    void tap(String text) throws Exception {
        View view = StartAccess.find(dialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + screen());
        }
        view.performClick();
        // This gives what the tap started half a second to run.
        run(500);
    }

    /** Types into the field with that id in the dialog on top. */
    void type(String id, String text) {
        ((TextView) dialog().findViewById(ResUtils.id(id))).setText(text);
    }

    /** Taps the view with that id in the dialog on top. */
    void tapId(String id) throws Exception {
        dialog().findViewById(ResUtils.id(id)).performClick();
        run(1000);
    }

    /** The SDK page that the game's activity started last, opened as Android opens it. */
    ActivityController<OperateActivity> page() throws Exception {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // This polls for up to 5000 ms of run time in 100 ms steps before giving up.
        for (int t = 0; intent == null && t < 5000; t += 100) {
            run(100);
            intent = shadowOf(game).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no page opened: " + screen());
        }
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        // Added to mine so this page's dialogs count in dialogs().
        mine.add(page.get());
        run(300);
        return page;
    }

    static WebView web(Activity page) {
        return page.findViewById(ResUtils.id("m4399_native_webview"));
    }

    /** The page goes to the url, as its script or a link would. */
    void navigate(Activity page, String url) throws Exception {
        WebView web = web(page);
        // The url goes to the page's WebViewClient, whose handling decides what happens instead of
        // a plain load.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        run(1500);
    }

    /** Android ends a page that finished itself. */
    void settle(ActivityController<OperateActivity> page) throws Exception {
        if (page.get().isFinishing()) {
            page.pause().stop().destroy();
        }
        run(1000);
    }

    /** The page's script calls its bridge. */
    static Object bridge(Activity page, String name) {
        return shadowOf(web(page)).getJavascriptInterface(name);
    }

    /** The page's script calls the method of its bridge, as WebView hands the call on. */
    static Object call(Object bridge, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            // A method is matched by name and argument count, and the first match is the one
            // called.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                // Without this, invoking a public method of a non-public class through reflection
                // fails with IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no " + method);
    }

    /** The login page signs in the account and hands the SDK its callback. */
    void signIn(ActivityController<OperateActivity> page, String user, String password) throws Exception {
        navigate(page.get(), "https://m.sdk-api.example/openapi/oauth-callback.html?username=" + user
                + "&password=" + password);
    }

    /**
     * The login page that the login opened signs the account in; a bind-phone page that follows
     * is answered as bound.
     */
    void loginOnPage(String user, String password) throws Exception {
        ActivityController<OperateActivity> page = page();
        signIn(page, user, password);
        settle(page);
        bindIfAsked();
    }

    /** A bind-phone page that the login opened is answered as bound. */
    void bindIfAsked() throws Exception {
        // Peeking leaves the intent for page() to take, and a page started after the login means a
        // bind-phone page came up.
        if (shadowOf(game).peekNextStartedActivity() != null) {
            ActivityController<OperateActivity> bind = page();
            call(bridge(bind.get(), "bindPhoneCallback"), "onResult", 2, "bound");
            settle(bind);
        }
    }

    /** The start's login: the player agrees, then logs in on the login page. */
    void login(String user, String password) throws Exception {
        // This waits for the start's first dialog before tapping Agree.
        run(1000);
        tap("Agree");
        loginOnPage(user, password);
    }

    /** The account signs in on another phone (or the game box), through the login page there. */
    JSONObject signInElsewhere(String user, String password) throws Exception {
        // The device parameter is URL-encoded JSON naming another device, so the server takes this
        // as a second sign-in.
        String device = java.net.URLEncoder.encode("{\"DEVICE_IDENTIFIER\":\"another-phone\"}", "UTF-8");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.url()
                + "/m.sdk-api.example/openapi/oauth-callback.html?username=" + user + "&password=" + password
                + "&device=" + device).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8")) {
            // With \A as the delimiter the whole body is read as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The requests that reached the server at the path's last name. */
    List<GameServer.Call> calls(String name) {
        List<GameServer.Call> out = new ArrayList<>();
        List<GameServer.Call> all = server.calls();
        for (GameServer.Call call : all.subList(firstCall, all.size())) {
            // An empty name takes every call of this launch.
            if (call.path.endsWith("/" + name) || name.isEmpty()) {
                out.add(call);
            }
        }
        return out;
    }
}
