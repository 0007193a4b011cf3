package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

/** The play-time watch and its popups, as the server answers a player's heartbeats. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    static final String MINOR = "110101201501011233";
    static final String ADULT = "110101199001011237";

    /** Plays in the foreground for the given seconds, letting the server's answers arrive. */
    static void play(int seconds) throws InterruptedException {
        for (int t = 0; t < seconds; t += 5) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Start.run(100);
        }
        Start.run(300);
    }

    static List<GameServer.Call> heartbeats(GameServer server) {
        List<GameServer.Call> out = new ArrayList<>();
        for (GameServer.Call call : server.calls()) {
            if (call.path.equals("/online/heartbeat") && call.params.containsKey("rich_text_tip")) {
                out.add(call);
            }
        }
        return out;
    }

    @Test
    public void aMinorsPlayTimeIsWatchedUntilTheOfflineNotice() throws Exception {
        AntiHost host = new AntiHost("1001");
        host.anti.registerRealName("1001", MINOR);
        host.anti.minorAllowance = 400;
        DeviceManager.getInstance().getAntiTool().proceed();

        play(65);
        List<GameServer.Call> beats = heartbeats(host.server);
        assertEquals(1, beats.size());
        assertEquals("", beats.get(0).params.get("token"));
        assertEquals("61", beats.get(0).params.get("duration"));
        assertEquals("1001", beats.get(0).params.get("uid"));
        assertTrue(AntiHost.texts().contains("You can play 7 more minutes today."));

        play(60);
        beats = heartbeats(host.server);
        assertEquals(2, beats.size());
        assertFalse(beats.get(1).params.get("token").isEmpty());
        assertTrue(AntiHost.texts().contains("You can play 5 more minutes today."));

        play(220);
        assertTrue(AntiHost.texts().contains("1 minute of play left today."));
        play(60);
        assertTrue(AntiHost.texts().contains("Today's play time is used up."));
        int count = heartbeats(host.server).size();
        play(120);
        assertEquals(count, heartbeats(host.server).size());

        // TODO after the start: AntiHost.click("Quit game") finishes the game
    }
}
