package cn.m4399.operate.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.cocos2dx.javascript.StartAccess;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpClientHelper;
import result.Result;
import server.GameServer;

/**
 * The host's part for the account tests: the game, its server stand-in, the SDK's init state as
 * its start leaves it, and the player's hands on the SDK's dialogs and pages.
 */
class AccountHost {
    final GameServer server;
    final ActivityController<? extends Activity> gameLifecycle;
    final Activity game;
    /** What the game's login listener was told. */
    final List<String> told = new ArrayList<>();
    /** The results of the login asked for through {@link #callback}. */
    final List<Result<UserModel>> results = new ArrayList<>();
    final ResultCallback5<UserModel> callback = results::add;

    AccountHost(String switches) throws Exception {
        this(switches, "");
    }

    /** With the feature switches of func-switch and more of conf's settings ("key:{...},"). */
    AccountHost(String switches, String conf) throws Exception {
        server = new GameServer();
        server.writeSetting(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        gameLifecycle = StartAccess.launch();
        game = gameLifecycle.get();
        OperateConfig config = new OperateConfig.Builder(game).setGameKey("game_key").build();
        SessionManager sm = SessionManager.getInstance();
        sm.setProvider(config);
        set(SessionManager.class, sm, "listener", new SessionManager.LoginListener() {
            public void onFinish(boolean userLogout) { told.add("finish " + userLogout); }
            public void onSuccess(boolean s, InitCallback user) { told.add("success " + user); }
            public void onFailure(boolean s, InitCallback user) { told.add("failure " + user); }
        });
        // The SDK's context as its start sets it up (OperateSdk.initSdk), in this test's app.
        set(AppContext.class, null, "context", game.getApplicationContext());
        AppContext.setAnimState(new AppContext.AnimState(game.getApplicationContext()).setGameKey("game_key"));
        HttpClientHelper.init(game);
        set(OperateSdk.class, null, "initState", 1);
        DeviceManager dm = DeviceManager.getInstance();
        dm.attachActivity(game);
        dm.clearUser();
        Object provider = get(DeviceManager.class, dm, "deviceProvider");
        Method init = provider.getClass().getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(provider);
        AppConfig2 state = new AppConfig2();
        state.parse(new JSONObject("{result:{" + conf + "game:{client_id:'c1',game_id:7,game_key:'game_key'},"
                + "agreement:{protocol:'1'},options:{show_intercept:true},"
                + "game_box:{download_url:'https://dl.example/gamebox.apk'}}}"));
        state.setFuncSwitch(new JSONObject("{result:" + switches + "}"));
        set(get(DeviceManager.class, dm, "initFlow").getClass(), get(DeviceManager.class, dm, "initFlow"), "config", state);
        dm.getAntiTool().init();
        new GameCenterUpdater().initFromJson(state.gameBoxConfig.json);
    }

    private static Object get(Class<?> cls, Object on, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(on);
    }

    private static void set(Class<?> cls, Object on, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(on, value);
    }

    /** The game box is installed on the phone. */
    void installGameBox() {
        android.content.pm.PackageInfo box = new android.content.pm.PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "8.0";
        box.applicationInfo = new android.content.pm.ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    AppConfig2 initState() {
        return DeviceManager.getInstance().getInitState();
    }

    void run(long ms) throws Exception {
        StartAccess.run(ms);
    }

    /** The dialog on top, as the player sees it. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Taps the view showing that text in the dialog on top. */
    void tap(String text) throws Exception {
        View view = find(dialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + StartAccess.screen(game));
        }
        view.performClick();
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

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The SDK page that the game's activity started last, opened as Android opens it. */
    ActivityController<OperateActivity> page() throws Exception {
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        run(300);
        return page;
    }

    static WebView web(Activity page) {
        return page.findViewById(ResUtils.id("m4399_native_webview"));
    }

    /** The page goes to the url, as its script or a link would. */
    void navigate(Activity page, String url) throws Exception {
        WebView web = web(page);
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
        if (shadowOf(game).peekNextStartedActivity() != null) {
            ActivityController<OperateActivity> bind = page();
            Object js = bridge(bind.get(), "bindPhoneCallback");
            js.getClass().getMethod("onResult", int.class, String.class).invoke(js, 2, "bound");
            settle(bind);
        }
    }

    /** A first login through the start's login: the agreement, then the login page. */
    void login(String user, String password) throws Exception {
        AccountFlows.login(game, 10, callback);
        run(1000);
        if (dialog() != null) {
            tap("Agree");
        }
        loginOnPage(user, password);
    }

    /** The account signs in on another phone (or the game box), through the login page there. */
    JSONObject signInElsewhere(String user, String password) throws Exception {
        String device = java.net.URLEncoder.encode("{\"DEVICE_IDENTIFIER\":\"another-phone\"}", "UTF-8");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.url()
                + "/m.sdk-api.example/openapi/oauth-callback.html?username=" + user + "&password=" + password
                + "&device=" + device).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The requests that reached the server at the path's last name. */
    List<GameServer.Call> calls(String name) {
        List<GameServer.Call> out = new ArrayList<>();
        for (GameServer.Call call : server.calls()) {
            if (call.path.endsWith("/" + name)) {
                out.add(call);
            }
        }
        return out;
    }
}
