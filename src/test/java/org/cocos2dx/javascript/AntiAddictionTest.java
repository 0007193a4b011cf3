package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

/** The play-time watch: the heartbeats a player's game sends and the popups the server answers with. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /** Where the start-up popups end (StartupAd), the watch starts. */
    private static void startWatch() {
        DeviceManager.getInstance().getAntiTool().proceed();
    }

    @Test
    public void aMinorsPlayTimeIsWatchedUntilTheOfflineNotice() throws Exception {
        AntiHost host = new AntiHost("2001", AntiHost.minor(1));
        // The login's check starts a session: no token yet, and the time left in a bubble.
        assertEquals("", host.heartbeats().get(0).params.get("token"));
        assertTrue(AntiHost.texts().contains("You can play 90 more minutes today."));
        // 5400 seconds gave the 90 minutes shown above; 400 seconds lets the countdown run out
        // within the test.
        host.anti.minorAllowance = 400;
        startWatch();

        host.play(65);
        List<GameServer.Call> beats = host.heartbeats();
        assertEquals(2, beats.size());
        assertEquals("61", beats.get(1).params.get("duration"));
        assertTrue(AntiHost.texts().contains("You can play 7 more minutes today."));
        host.play(60);
        beats = host.heartbeats();
        assertEquals(3, beats.size());
        // The first heartbeat has an empty token, and this one carries the token from the session
        // the server answered with.
        assertFalse(beats.get(2).params.get("token").isEmpty());
        assertTrue(AntiHost.texts().contains("You can play 5 more minutes today."));

        // The countdown from the time left: a bubble at a minute, the offline notice at none.
        host.play(220);
        assertTrue(AntiHost.texts().contains("1 minute of play left today."));
        host.play(60);
        assertTrue(AntiHost.texts().contains("Today's play time is used up."));
        // After the offline notice no more heartbeats are sent, even while play goes on.
        int sent = host.heartbeats().size();
        host.play(120);
        assertEquals(sent, host.heartbeats().size());

        AntiHost.click("Quit game");
        host.play(120);
        // Quitting removes the notice, and the heartbeats still stay stopped.
        assertFalse(AntiHost.texts().contains("Today's play time is used up."));
        assertEquals(sent, host.heartbeats().size());
    }

    @Test
    public void failedHeartbeatsAreRetriedThenTheRetryDialogBringsTheCheckBack() throws Exception {
        AntiHost host = new AntiHost("2002", AntiHost.minor(2));
        startWatch();
        // Taken down inside try/finally, so the server is back even if play throws.
        Start.server.setDown("heartbeat.example", true);
        try {
            host.play(80);
        } finally {
            Start.server.setDown("heartbeat.example", false);
        }
        // The one that failed and the two retries the init config allows.
        assertEquals(4, host.heartbeats().size());
        assertTrue(AntiHost.texts().contains("Play-time check failed"));

        AntiHost.click("Retry");
        // The retry sends exactly one more heartbeat, and its answer closes the dialog.
        host.run(1500);
        assertEquals(5, host.heartbeats().size());
        assertFalse(AntiHost.texts().contains("Play-time check failed"));
    }

    @Test
    public void answersSignedWithAnotherSecretShowNothingAndAreReported() throws Exception {
        AntiHost host = new AntiHost("2003", AntiHost.minor(3));
        // Answers are signed with a different secret until the finally block sets this back to
        // null.
        host.anti.signWith = "an old secret";
        try {
            startWatch();
            host.play(65);
            assertFalse(AntiHost.texts().contains("You can play 90 more minutes today."));
            assertFalse(AntiHost.texts().contains("Play-time check failed"));
            // The retry dialog and the report come at the init config's count of failures.
            host.play(60);
        } finally {
            host.anti.signWith = null;
        }
        assertTrue(AntiHost.texts().contains("Play-time check failed"));
        GameServer.Call report = null;
        for (GameServer.Call call : Start.server.calls()) {
            // The report is matched to this player by the UID inside its device JSON; if several
            // match, the last one wins.
            if (call.path.endsWith("/report_error.html") && String.valueOf(call.params.get("device")).contains("\"UID\":\"2003\"")) {
                report = call;
            }
        }
        assertEquals("fcm.error.sign", report.params.get("action"));
        assertTrue(report.params.get("detail").contains("more minutes today."));
    }
}
