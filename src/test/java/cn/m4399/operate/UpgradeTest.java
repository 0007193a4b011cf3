package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.FragmentLauncher;
import cn.m4399.operate.main.upgrade.UpgradeController;
import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

/** The game's update: the check at start, the prompt, the in-app download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private VideoHost host;
    private final byte[] apk = new byte[300 * 1024];

    @Before
    public void setUp() throws Exception {
        host = new VideoHost();
        Arrays.fill(apk, (byte) 7);
    }

    /** The update check as the start runs it; the start goes on once the prompt is gone. */
    private void checkAtStart() throws Exception {
        UpgradeController.fetchUpdateInfo(new UpgradeCallback(host.game, DeviceManager.getInstance().getInitState()));
        VideoHost.run(1500);
    }

    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The start has gone on past the update: the pad purchase check's page comes up. */
    private static void assertStartWentOn() {
        Intent next = nextStarted();
        assertEquals("app.pad.PadFlowFragment", next.getStringExtra(FragmentLauncher.KEY_FRAGMENT));
    }

    private List<String> marks() {
        List<String> marks = new ArrayList<>();
        for (GameServer.Call call : host.server.calls()) {
            if (call.params.containsKey("mark")) {
                marks.add(call.params.get("mark"));
            }
        }
        return marks;
    }

    @Test
    public void offeredUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        checkAtStart();
        Dialog prompt = ShadowDialog.getLatestDialog();
        List<String> shown = VideoHost.dialog();
        assertEquals(Arrays.asList(VideoHost.text("m4399_ope_upd_title", "2.0"), "New levels",
                VideoHost.text("m4399_ope_upd_action_next_time"), VideoHost.text("m4399_ope_upd_now")),
                Arrays.asList(shown.get(0), shown.get(2), shown.get(3), shown.get(4)));

        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(1500);
        assertTrue(VideoHost.dialog().contains(VideoHost.text("m4399_ope_upd_fmt_apk_size", "0.3M")));
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(300);
        // On mobile data the download waits for the player's go-ahead.
        assertEquals(VideoHost.text("m4399_ope_upd_traffic_tip"), VideoHost.dialog().get(1));
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        VideoHost.run(3000);

        String pkg = host.game.getPackageName();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + pkg + ".operate.FileProvider/cache/upgrade/" + pkg + ".apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(host.game.getCacheDir(), "upgrade/" + pkg + ".apk").toPath()));
        assertEquals(Arrays.asList("upgrade_inside_download", "upgrade_inside_install"), marks());

        VideoHost.click(prompt, "m4399_id_tv_negative");
        VideoHost.run(100);
        assertFalse(prompt.isShowing());
        assertStartWentOn();
    }

    @Test
    public void failedCheckOffersRetryAndAnUpToDateGameGoesOn() throws Exception {
        host.server.setDown("api.example", true);
        checkAtStart();
        List<String> shown = VideoHost.dialog();
        assertEquals(VideoHost.text("m4399_ope_upd_check_error"), shown.get(0));
        assertNull(nextStarted());

        host.server.setDown("api.example", false);
        host.server.video.offerUpgrade("1.0", 0, false, "", apk);
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        VideoHost.run(1500);
        assertStartWentOn();
    }

    @Test
    public void forcedUpdateStaysUntilTwoBackPressesQuitTheGame() throws Exception {
        host.server.video.offerUpgrade("3.0", 300, true, "Required fix", apk);
        checkAtStart();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertFalse(VideoHost.dialog().contains(VideoHost.text("m4399_ope_upd_action_next_time")));

        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
        assertEquals(VideoHost.text("m4399_ope_upd_force_hint"), ShadowToast.getTextOfLatestToast());
        prompt.onBackPressed();
        assertFalse(prompt.isShowing());
        assertTrue(host.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void downloadThatFailsCanBeRetried() throws Exception {
        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        checkAtStart();
        Dialog prompt = ShadowDialog.getLatestDialog();
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.run(1500);
        // The package goes off the server before the download.
        host.server.video.offerUpgrade("2.0", 100, false, "New levels", null);
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        VideoHost.run(1500);
        assertEquals(VideoHost.text("m4399_download_error_head"), ShadowToast.getTextOfLatestToast());
        assertTrue(VideoHost.texts(prompt).contains(VideoHost.text("m4399_action_retry")));
        assertNull(nextStarted());

        host.server.video.offerUpgrade("2.0", 100, false, "New levels", apk);
        VideoHost.click(prompt, "m4399_id_tv_positive");
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        VideoHost.run(3000);
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());
    }
}
