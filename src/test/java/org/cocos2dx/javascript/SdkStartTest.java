package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.m4399.operate.NoticeDialog;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Storage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import server.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's start from AppActivity: init from the game's server (its stand-in), the pad purchase
 * check (the game box app is played by the test), then login, and one result for the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /** The launch's activities, and the looper run that brings them up. */
    private final UcStart start = new UcStart();
    /**
     * Number of server calls recorded before this test; the server is shared by the whole run, so
     * lookups skip everything before this index.
     */
    private int calls;

    @Before
    public void installGameBox() {
        // Start.server is created on the first launch, so before any test has launched the offset
        // is 0.
        calls = Start.server == null ? 0 : Start.server.calls().size();
        Start.installGameBox();
    }

    /** The pad purchase check, once the start has brought it up. */
    private Activity padCheck() throws Exception {
        // The launched game is the first entry, so a second entry means the check's host has come
        // up; front picks the newest one that is not finishing.
        start.runUntil(() -> start.started.size() > 1);
        Activity host = Start.front(start.started);
        assertTrue(host instanceof OperateActivity);
        return host;
    }

    /** The game box answers the purchase check with the given result (3 paid, 2 not bought). */
    private static void answer(Activity host, int result) {
        // The check reaches the game box as a start for result; its action and its game_package
        // extra are checked before the answer is fed back with RESULT_OK.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", asked.intent.getAction());
        assertEquals("org.cocos2dx.javascript", asked.intent.getStringExtra("game_package"));
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    /** The game's listener's log lines: what the game was handed. */
    private static List<String> handed() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FMLog")) {
            if (item.msg.startsWith("operate sdk")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** Whether the server was asked at that endpoint since the test began. */
    private boolean asked(String endpoint) {
        return last(endpoint) != null;
    }

    /** The server's last request at that endpoint since the test began, or null. */
    private GameServer.Call last(String endpoint) {
        List<GameServer.Call> all = Start.server.calls();
        GameServer.Call last = null;
        // Walks only the calls made since setUp and keeps the latest match; with two oauth.html
        // requests the second is returned, and the leading "/" keeps a longer name ending in
        // oauth.html from matching.
        for (GameServer.Call call : all.subList(calls, all.size())) {
            last = call.path.endsWith("/" + endpoint) ? call : last;
        }
        return last;
    }

    @Test
    public void paidGameLogsTheSavedUserInAndHandsTheGameOneResult() throws Exception {
        start.started.add(Start.launch());
        Activity host = padCheck();
        assertTrue(Start.screen(host).contains("window: Check the purchase"));
        // The user that an earlier run saved, with the agreement it accepted then.
        UserModel user = new UserModel();
        user.uid = "1001";
        user.state = "state-1001";
        Storage.saveUser(user);
        SharedPrefs.saveString("key_auth_agreement_protocol", "1");

        answer(host, 3);
        start.runUntil(() -> !handed().isEmpty());
        assertTrue(host.isFinishing());
        assertTrue(asked("oauth.html"));
        // One more second must add no second line: the game is handed exactly one result.
        start.run(1000);
        assertEquals(1, handed().size());
        assertTrue(handed().get(0), handed().get(0).startsWith("operate sdk logged in"));
    }

    @Test
    public void configRequestWithNoConnectionOffersRetryAndTheRetryGoesOn() throws Exception {
        Start.newProcess();
        // A second server, stopped at once, writes its setting over the live one's, so the config
        // request finds no connection.
        GameServer gone = new GameServer();
        gone.stop();
        gone.writeSetting(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        // launcher rather than launch, because launch would call newProcess again and write the
        // live server's setting back.
        start.started.add(Start.launcher());
        start.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Start.find(dialog.getWindow().getDecorView(), "No network connection") != null);
        // Only the game is up; the purchase check waits behind the failed config request.
        assertEquals(1, start.started.size());

        // Points the app back at the live server before the retry, so the retried request succeeds
        // and the check comes up.
        Start.server.writeSetting(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        Start.find(dialog.getWindow().getDecorView(), "Retry").performClick();
        padCheck();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gameNotBoughtStaysBehindThePurchaseScreen() throws Exception {
        start.started.add(Start.launch());
        Activity host = padCheck();
        answer(host, 2);
        start.run(100);
        assertTrue(Start.screen(host).contains("window: You have not bought this game"));
        Start.find(host.getWindow().getDecorView(), "Buy").performClick();
        // Buy opens another app; follow returns that intent as the first entry instead of starting
        // it.
        List<Intent> others = start.run(100);
        assertEquals("m4399://gameDetail?package=org.cocos2dx.javascript", others.get(0).getDataString());

        // Two more seconds bring no login request and no result while the game is not bought.
        start.run(2000);
        assertFalse(host.isFinishing());
        assertFalse(asked("oauth.html"));
        assertTrue(handed().isEmpty());
    }

    @Test
    public void requiredNoticeHoldsThePurchaseCheckUntilItIsDismissed() throws Exception {
        GameServer.serveNotice("notice_game", "Maintenance tonight", "The servers restart at 02:00.",
                "Thank you for playing.", true);
        // Launching with that key makes the server serve the notice set up above.
        start.started.add(Start.launch("notice_game"));
        start.runUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        start.run(1000);
        assertTrue(Start.screen(start.started.get(0)).containsAll(Arrays.asList("dialog: Maintenance tonight",
                "dialog: The servers restart at 02:00.", "dialog: Thank you for playing.")));
        // The purchase check is still held back while the notice shows.
        assertEquals(1, start.started.size());

        Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close").performClick();
        padCheck();
    }

    @Test
    public void selfCheckDialogShowsWhatTheCheckFound() throws Exception {
        GameServer.showSelfCheck("checked_game");
        start.started.add(Start.launch("checked_game"));
        start.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && asked("report_error.html"));
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The detail parameter is a JSON object whose issues field is itself a JSON array carried
        // as a string, so it is parsed twice.
        JSONArray issues = new JSONArray(new JSONObject(last("report_error.html").params.get("detail")).getString("issues"));
        assertTrue(issues.length() > 0);
        assertTrue(shown.startsWith("SDK self-check\n"));
        // Each issue must appear as its name, then ": integration-guide#" with its anchor, then a
        // newline, a tab and its description.
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            assertTrue(shown.contains(issue.getString("name") + ": integration-guide#" + issue.getString("anchor")
                    + "\n\t" + issue.getString("desc")));
        }
    }
}
