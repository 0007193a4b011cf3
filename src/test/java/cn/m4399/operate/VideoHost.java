package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

/**
 * The host's part for the upgrade and video tests: the game launched as Android does, its server
 * stand-in, the SDK's init state as the start leaves it, and free storage on the device.
 */
public class VideoHost {
    public final GameServer server;
    public final Activity game;
    public final org.robolectric.android.controller.ActivityController<? extends Activity> gameLife;

    public VideoHost() throws Exception {
        server = new GameServer();
        Context app = RuntimeEnvironment.getApplication();
        server.writeSetting(app.getExternalFilesDir(null));
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(app.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        gameLife = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        game = gameLife.get();
        OperateConfig config = new OperateConfig.Builder(game).setGameKey("game_key").build();
        SessionManager.getInstance().setProvider(config);
        // A new process: the SDK's statics start empty.
        clear(AppContext.class, "context");
        clear(cn.m4399.operate.support.network.HttpClientHelper.class, "requestQueue");
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Object recorder = cn.m4399.operate.video.record.container.RecordManager.getInstance();
        set(recorder, "state", -1);
        set(recorder, "needsReload", false);
        set(recorder, "watcher", null);
        set(((cn.m4399.operate.video.record.container.RecordManager) recorder).store, "items", null);
        set(((cn.m4399.operate.video.record.container.RecordManager) recorder).store, "recordPath", null);
        set(cn.m4399.operate.video.record.sus.SuspensionManager.getInstance(), "view", null);
        // What OperateSdk.initSdk sets up for these jobs: the SDK's context and its FileProvider's
        // name, and the HTTP queue.
        AppContext.setAnimState(new AppContext.AnimState(game).setGameKey("game_key").setFlavor("operate"));
        cn.m4399.operate.support.network.HttpClientHelper.init(game);
        DeviceManager dm = DeviceManager.getInstance();
        dm.attachActivity(game);
        Field provider = DeviceManager.class.getDeclaredField("deviceProvider");
        provider.setAccessible(true);
        Method init = provider.getType().getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(provider.get(dm));
        AppConfig2 state = new AppConfig2();
        state.parse(new JSONObject("{result:{game:{client_id:'c1',game_id:7,game_key:'game_key'}}}"));
        state.setFuncSwitch(new JSONObject("{result:{upgrade:true,pad_verify:true}}"));
        Field flow = DeviceManager.class.getDeclaredField("initFlow");
        flow.setAccessible(true);
        Object initFlow = flow.get(dm);
        Field cfg = initFlow.getClass().getDeclaredField("config");
        cfg.setAccessible(true);
        cfg.set(initFlow, state);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The user center's page asks for the screen recorder, as its script does. */
    public void openRecorder() throws Exception {
        new cn.m4399.operate.extension.index.UserCenterJsInterface(game, null, null, null, null).screenRecordAct();
        run(300);
    }

    /** The record menu, past the help shown the first time. */
    public Dialog openRecordMenu() throws Exception {
        openRecorder();
        if (dialog().contains(text("m4399_record_menu_introduce_btn"))) {
            click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
            run(300);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the main looper run for the given time, in real and in looper time. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialog() {
        return texts(ShadowDialog.getLatestDialog());
    }

    public static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtils.id(id)).performClick();
    }

    public static String text(String name, Object... args) {
        return ResUtils.getString(ResUtils.string(name), args);
    }
}
