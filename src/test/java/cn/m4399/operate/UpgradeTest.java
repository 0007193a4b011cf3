/*
 * Checks the game's update flow at start through VideoHost and its server: the server's video side
 * is told which update to offer, then the game is launched. The prompt's texts, the download, the
 * installer intent and the upgrade marks that reach the server are then checked. launch waits
 * until VideoHost reports dialog text and returns the newest dialog. assertStartWentOn waits for a
 * second started activity and checks that it is the pad flow page. Each test sets its own offer,
 * and takeTheUpdateOff clears it after every test.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;

import org.cocos2dx.javascript.VideoHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.FragmentLauncher;
import server.GameServer;

/** The game's update from the start: the check, the prompt, the in-app download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private VideoHost host;
    /**
     * 300 × 1024 = 307200 bytes; 307200 / 1048576 is about 0.29, which the prompt is expected to
     * show as 0.3M.
     */
    private final byte[] apk = new byte[300 * 1024];

    @Before
    public void setUp() throws Exception {
        host = new VideoHost();
        Arrays.fill(apk, (byte) 7);
    }

    @After
    public void takeTheUpdateOff() {
        // A null version with no bytes leaves the server offering no update.
        host.server.video.offerUpgrade(null, 0, false, null, null);
    }

    /** The game launched; the start's update check brings up a dialog. */
    private Dialog launch() throws Exception {
        host.launch();
        host.runUntil(() -> !VideoHost.dialog().isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    /** The start goes on past the update: the pad purchase check comes up. */
    private void assertStartWentOn() throws Exception {
        // started holds a single entry while only the launch has happened, as the failed-check
        // test asserts, so a second entry is the next page of the start.
        host.runUntil(() -> host.started.size() > 1);
        Intent page = host.started.get(1).getIntent();
        assertEquals("app.pad.PadFlowFragment", page.getStringExtra(FragmentLauncher.KEY_FRAGMENT));
    }

    private List<String> marks() {
        List<String> marks = new ArrayList<>();
        for (GameServer.Call call : host.calls()) {
            String mark = call.params.get("mark");
            // Only upgrade_ marks are kept, in the order the requests arrived, so the list shows
            // which update steps were reported and in what order.
            if (mark != null && mark.startsWith("upgrade_")) {
                marks.add(mark);
            }
        }
        return marks;
    }

    @Test
    public void offeredUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        Dialog prompt = launch();
        List<String> shown = VideoHost.dialog();
        // The text at index 1 of the dialog is left out of the comparison.
        assertEquals(Arrays.asList(VideoHost.text("m4399_ope_upd_title", "2.0"), "New levels",
                VideoHost.text("m4399_ope_upd_action_next_time"), VideoHost.text("m4399_ope_upd_now")),
                Arrays.asList(shown.get(0), shown.get(2), shown.get(3), shown.get(4)));

        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(1500);
        assertTrue(VideoHost.dialog().contains(VideoHost.text("m4399_ope_upd_fmt_apk_size", "0.3M")));
        // The first positive click shows the package size; this second one asks to download, which
        // on mobile data brings up the traffic dialog.
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(300);
        // On mobile data the download waits for the player's go-ahead.
        assertEquals(VideoHost.text("m4399_ope_upd_traffic_tip"), VideoHost.dialog().get(1));
        // The go-ahead is clicked on the newest dialog, the traffic one, not on the prompt.
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        List<Intent> others = host.follow(3000);

        String pkg = host.game.getPackageName();
        Intent install = others.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + pkg + ".operate.FileProvider/cache/upgrade/" + pkg + ".apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(host.game.getCacheDir(), "upgrade/" + pkg + ".apk").toPath()));
        assertEquals(Arrays.asList("upgrade_inside_download", "upgrade_inside_install"), marks());

        // The prompt is still up after the installer intent; declining there lets the start go on.
        VideoHost.click(prompt, "m4399_id_tv_negative");
        assertStartWentOn();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void failedCheckOffersRetryAndAnUpToDateGameGoesOn() throws Exception {
        host.server.setDown("api.example", true);
        launch();
        assertEquals(VideoHost.text("m4399_ope_upd_check_error"), VideoHost.dialog().get(0));
        // While the error dialog stands, the start must not open any further page.
        host.follow(500);
        assertEquals(1, host.started.size());

        host.server.setDown("api.example", false);
        // Retrying with the server back and no update offered takes the start on to the pad flow
        // page.
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        assertStartWentOn();
    }

    @Test
    public void forcedUpdateStaysUntilTwoBackPressesQuitTheGame() throws Exception {
        host.server.video.offerUpgrade("3.0", 300, true, "Required fix", apk);
        Dialog prompt = launch();
        // A forced update offers no way to put it off.
        assertFalse(VideoHost.dialog().contains(VideoHost.text("m4399_ope_upd_action_next_time")));

        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
        // The first back press only shows a toast; the second finishes the game and kills the
        // process, which ShadowProcess records.
        assertEquals(VideoHost.text("m4399_ope_upd_force_hint"), ShadowToast.getTextOfLatestToast());
        prompt.onBackPressed();
        assertFalse(prompt.isShowing());
        assertTrue(host.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void downloadThatFailsCanBeRetried() throws Exception {
        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        Dialog prompt = launch();
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(1500);
        // The package goes off the server before the download.
        host.server.video.offerUpgrade(null, 0, false, null, null);
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        // follow returns no intents, so no installer was started.
        assertTrue(host.follow(1500).isEmpty());
        assertEquals(VideoHost.text("m4399_download_error_head"), ShadowToast.getTextOfLatestToast());
        assertTrue(VideoHost.texts(prompt).contains(VideoHost.text("m4399_action_retry")));

        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        // The retry on the prompt again goes through the traffic dialog before the download.
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        assertEquals("application/vnd.android.package-archive", host.follow(3000).get(0).getType());
    }
}
