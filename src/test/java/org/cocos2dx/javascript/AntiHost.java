package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpClientHelper;
import server.AntiApi;
import server.GameServer;

/** The host's part for the anti-addiction tests: the game, the SDK's init state and a signed-in player. */
final class AntiHost {
    final GameServer server;
    final AntiApi anti;
    final Activity activity;

    AntiHost(String uid) throws Exception {
        server = new GameServer();
        server.writeSetting(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        anti = AntiApi.of(server);
        activity = Start.launch();
        // The system's task list, which the float ball reads: the game's activity on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        SessionManager.getInstance().setProvider(new OperateConfig.Builder(activity).setGameKey("game_key")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).build());
        AppContext.setAnimState(new AppContext.AnimState(activity));
        HttpClientHelper.init(activity);
        Field listener = SessionManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(SessionManager.getInstance(), new SessionManager.LoginListener() {
            public void onFinish(boolean success) {
            }

            public void onSuccess(boolean success, InitCallback user) {
            }

            public void onFailure(boolean success, InitCallback user) {
            }
        });
        AppConfig2 config = new AppConfig2();
        config.parse(new JSONObject().put("code", 200).put("result", new JSONObject()
                .put("game", new JSONObject().put("game_key", "game_key").put("client_id", "client-1"))
                .put("anti_addiction", AntiApi.initConfig("game_key"))));
        Field flow = DeviceManager.class.getDeclaredField("initFlow");
        flow.setAccessible(true);
        Object initFlow = flow.get(DeviceManager.getInstance());
        Field conf = initFlow.getClass().getDeclaredField("config");
        conf.setAccessible(true);
        conf.set(initFlow, config);
        DeviceManager.getInstance().attachActivity(activity);
        UserModel user = new UserModel();
        user.parse(new JSONObject().put("uid", uid).put("state", "state-" + uid).put("access_token", "at-" + uid)
                .put("username", "player" + uid));
        DeviceManager.getInstance().saveUser(user);
        DeviceManager.getInstance().getAntiTool().init();
    }

    /** Every text on screen, in windows, dialogs and floating popups alike. */
    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                collect(root, out);
            }
        }
        return out;
    }

    /** Taps the shown view with that text. */
    static void click(String text) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                find(root, text, found);
            }
        }
        if (found.isEmpty()) {
            throw new AssertionError("No \"" + text + "\" in " + texts());
        }
        found.get(found.size() - 1).performClick();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
