/*
 * Tests the screen recorder opened from the user center, through VideoHost. It covers the
 * first-run help, the storage and already-running checks, a recording through the permission page
 * and RecordService, the settings, the denied microphone, and the clip tool's library check.
 * Helpers supply an H.264 encoder, a projection grant and the microphone answer. startRecording
 * chains these in the order the app needs: encoder, menu entry, permission guide, microphone,
 * capture result, service start, then the game paused and resumed. The floating panel is read by
 * reflection from SuspensionManager.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.cocos2dx.javascript.VideoHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.ui.FragmentLauncher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import server.GameServer;

/** The screen recorder, opened from the user center's page: its menu, recording, and the clip tool. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Built fresh for each test; it holds the started game, its lifecycle, the recorded server
     * calls and the menu openers.
     */
    private VideoHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new VideoHost();
        host.startGame();
        app = host.app;
    }

    /** The system's answer to the capture request: a projection token, as the host grants it. */
    private static Intent projectionGrant() {
        // This token is what the proxy returns from asBinder.
        final Binder token = new Binder();
        // The proxy answers asBinder with the token, boolean methods with true, int methods with
        // 0, and all others with null.
        final Object projection = Proxy.newProxyInstance(RecorderTest.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) {
                        return token;
                    }
                    Class<?> type = m.getReturnType();
                    return type == boolean.class ? (Object) true : type == int.class ? (Object) 0 : null;
                });
        Bundle extras = new Bundle();
        // Android's interface lookup asks a Binder for a local interface first, so returning the
        // proxy here makes the extra resolve to it directly.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        });
        return new Intent().putExtras(extras);
    }

    /** The device's H.264 encoder. */
    private static void addEncoder() {
        // A High-profile, level 5.2 encoder for video/avc at up to 1920 by 1920, taking surface
        // input.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /** The recording page the permission guide opens, brought up as Android does. */
    private Activity permissionPage() {
        // Takes the next activity the app started, checks that it names PermissionFragment, and
        // builds OperateActivity from that same intent.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionFragment.class.getName(), page.getStringExtra(FragmentLauncher.KEY_FRAGMENT));
        return Robolectric.buildActivity(OperateActivity.class, page).setup().get();
    }

    /** The player answers the microphone prompt. */
    private void answerMicrophone(Activity page, boolean allow) {
        // The last request must be exactly the microphone permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        if (allow) {
            // The grant is recorded before the result is delivered, so a later permission check
            // agrees with the result array.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The result is delivered by hand with the request code the page used.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * From the record or clip entry of the menu: the permission guide, the microphone and capture
     * prompts answered yes, the recording service's start (action 1), and the game back in front.
     */
    private ServiceController<RecordService> startRecording(Dialog menu, String entry) throws Exception {
        // The encoder goes in first, before anything can start recording.
        addEncoder();
        VideoHost.click(menu, entry);
        VideoHost.run(300);
        // The first dialog is the permission guide, and its positive button opens the permission
        // page.
        assertEquals(VideoHost.text("m4399_record_permission_open_title"), VideoHost.dialog().get(0));
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        Activity page = permissionPage();
        answerMicrophone(page, true);
        // The page asks for screen capture for a result; answering RESULT_OK with the grant makes
        // it finish.
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, projectionGrant());
        assertTrue(page.isFinishing());
        // The service is built from the intent the app started, then created and started.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Pausing and resuming the game brings it back in front, which the recording flow waits
        // for.
        host.gameLife.pause().resume();
        VideoHost.run(300);
        return service;
    }

    /**
     * A down and then an up 50 ms later at (x, 10) form a tap; x picks the side of the panel.
     */
    private static void tap(View view, int x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private static View panel() throws Exception {
        // The floating view lives in SuspensionManager's private view field and is read by
        // reflection.
        Field view = SuspensionManager.class.getDeclaredField("view");
        view.setAccessible(true);
        return (View) view.get(SuspensionManager.getInstance());
    }

    @Test
    public void recorderOpensFromTheUserCenterWithItsHelpTheFirstTime() throws Exception {
        host.openRecorder();
        // The first open shows the help dialog before the menu.
        assertEquals(VideoHost.text("m4399_record_menu_introduce_title"), VideoHost.dialog().get(0));
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_ope_id_iv_close");
        VideoHost.run(300);
        Dialog menu = ShadowDialog.getLatestDialog();
        List<String> shown = VideoHost.dialog();
        // The menu shows the 30s clip length, the my-videos entry with a count of 0, and a set
        // time of 30.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(VideoHost.text("m4399_record_menu_cut_title", "30s"),
                VideoHost.text("m4399_record_menu_my_video"), "0", VideoHost.text("m4399_record_menu_set_time", 30))));

        VideoHost.click(menu, "m4399_id_record_menu_quit");
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(VideoHost.text("m4399_record_menu_quit_title"), VideoHost.dialog().get(0));
        // The quit dialog's negative button also closes the menu.
        VideoHost.click(quit, "m4399_id_tv_negative");
        VideoHost.run(100);
        assertFalse(menu.isShowing());
        // Once seen, the help is not shown again.
        host.openRecorder();
        // Without the help dialog, the clip text is the fourth entry, index 3, of the shown texts.
        assertEquals(VideoHost.text("m4399_record_menu_cut_title", "30s"), VideoHost.dialog().get(3));
    }

    @Test
    public void recorderOpensOnlyWithRoomAndNoRecordingRunning() throws Exception {
        // Resetting StatFs leaves no space registered, so opening shows the storage tip.
        ShadowStatFs.reset();
        host.openRecorder();
        assertEquals(Arrays.asList(VideoHost.text("m4399_record_insufficient_storage_space_tip"),
                VideoHost.text("m4399_action_confirm")), VideoHost.dialog());
        ShadowDialog.getLatestDialog().dismiss();

        // Registering 1 << 20 total, free and available blocks gives enough room for the menu to
        // open.
        ShadowStatFs.registerStats(host.game.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        Dialog menu = host.openRecordMenu();
        // A second open while the menu is up only toasts and leaves the menu showing.
        host.openRecorder();
        assertEquals(VideoHost.text("m4399_record_msg_already_started"), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isShowing());
    }

    @Test
    public void recordingRunsUntilStoppedAndTheVideoIsSavedAndListed() throws Exception {
        ServiceController<RecordService> service = startRecording(host.openRecordMenu(), "m4399_record_id_entrance_recording");
        // The service runs in the foreground with the recording notification's text.
        assertEquals(VideoHost.text("m4399_record_ntf_content"),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        // Back on the game, the recording starts (action 2) and the floating control shows its timer.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // recorder.recorder is the service's MediaRecorder, and its shadow reports it recording.
        ShadowMediaRecorder recorder = shadowOf(service.get().recorder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String video = recorder.getOutputPath();
        // Output files are named rec_ followed by anything, ending in .mp4.
        assertTrue(new File(video).getName().matches("rec_.*\\.mp4"));
        // The host's encoder writes the video.
        Files.write(new File(video).toPath(), new byte[1000]);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // Running 2.2 seconds moves the timer to 00:02.
        VideoHost.run(2200);

        View panel = panel();
        // A tap 10 px from the right edge hits the stop side, and the save dialog shows the
        // elapsed 00:02.
        tap(panel, panel.getWidth() - 10);
        VideoHost.run(300);
        assertEquals(Arrays.asList(VideoHost.text("m4399_record_suspension_dialog_title", "00:02"), "×",
                VideoHost.text("m4399_record_suspension_dialog_msg_save"),
                VideoHost.text("m4399_record_suspension_dialog_btn_negative"),
                VideoHost.text("m4399_record_suspension_dialog_btn_positive")), VideoHost.dialog());
        // The service is asked to stop before the dialog is answered; destroy then ends it as the
        // system would.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Saving with the positive button adds the video to the list.
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");

        // The control's menu side opens the menu, which now counts the video.
        tap(panel, 10);
        VideoHost.run(300);
        assertTrue(VideoHost.dialog().contains(VideoHost.text("m4399_record_menu_my_video")));
        // The count comes right after the my-videos label and is now 1.
        assertEquals("1", VideoHost.dialog().get(VideoHost.dialog().indexOf(VideoHost.text("m4399_record_menu_my_video")) + 1));
    }

    @Test
    public void settingsChooseTheClipLengthAndTheMicrophone() throws Exception {
        Dialog menu = host.openRecordMenu();
        VideoHost.click(menu, "m4399_ope_id_record_menu_set");
        VideoHost.run(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(VideoHost.text("m4399_record_menu_set"), "×", "30s", "60s", "120s", "180s",
                VideoHost.text("m4399_record_permission_audio_title")), VideoHost.dialog());
        // The grid starts with the first length, 30s, selected; clicking the second selects 60s
        // and clears the first.
        GridView lengths = settings.findViewById(ResUtils.id("m4399_record_setting_durations"));
        int item = ResUtils.id("m4399_item_view_container");
        assertTrue(lengths.getChildAt(0).findViewById(item).isSelected());
        lengths.performItemClick(lengths.getChildAt(1), 1, 1);
        VideoHost.run(100);
        assertTrue(lengths.getChildAt(1).findViewById(item).isSelected());
        assertFalse(lengths.getChildAt(0).findViewById(item).isSelected());

        View microphone = settings.findViewById(ResUtils.id("m4399_record_id_micro_switch"));
        // The microphone switch starts on, and a click swaps its background to the off drawable.
        assertEquals(ResUtils.drawable("m4399_record_set_voice_switch_on"), shadowOf(microphone.getBackground()).getCreatedFromResId());
        microphone.performClick();
        assertEquals(ResUtils.drawable("m4399_record_sett_voice_switch_off"), shadowOf(microphone.getBackground()).getCreatedFromResId());

        VideoHost.click(settings, "m4399_id_record_setting_quit");
        // Back in focus, the menu shows the new length.
        menu.onWindowFocusChanged(true);
        assertTrue(VideoHost.texts(menu).containsAll(Arrays.asList(VideoHost.text("m4399_record_menu_cut_title", "60s"),
                VideoHost.text("m4399_record_menu_set_time", 60))));
    }

    @Test
    public void microphoneRefusedForGoodLeadsToTheAppSettings() throws Exception {
        Dialog menu = host.openRecordMenu();
        VideoHost.click(menu, "m4399_record_id_entrance_recording");
        VideoHost.run(300);
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        Activity page = permissionPage();
        // Denying the microphone keeps the page open and shows the permission dialog with the
        // audio item.
        answerMicrophone(page, false);
        VideoHost.run(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(VideoHost.text("m4399_record_permission_open_title"), "×",
                VideoHost.text("m4399_record_permission_audio_title"), VideoHost.text("m4399_record_permission_audio_desc")),
                VideoHost.dialog());
        assertFalse(page.isFinishing());

        ((android.view.ViewGroup) settings.findViewById(ResUtils.id("m4399_record_permission_item")))
                .getChildAt(0).performClick();
        // The audio item's first child starts the app's details settings for this package, for a
        // result.
        ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", open.intent.getAction());
        assertEquals("package:" + app.getPackageName(), open.intent.getDataString());
    }

    @Test
    public void clipToolStopsAtItsLibrarysSignatureCheck() throws Exception {
        Dialog menu = host.openRecordMenu();
        // The clip entry runs the same permission and capture path as recording.
        startRecording(menu, "m4399_record_id_entrance_edit");
        // The clip tool's library is checked with the server before recording starts.
        VideoHost.run(1500);
        // Keeps the last abiLoad-get.html call among those the host recorded; with none, check
        // stays null and the next line throws.
        GameServer.Call check = null;
        for (GameServer.Call call : host.calls()) {
            check = call.path.endsWith("abiLoad-get.html") ? call : check;
        }
        assertEquals("/openapiv2/abiLoad-get.html", check.path);
        assertEquals("game_key", check.params.get("gamekey"));
        // The answer carries no signature the bundled key accepts, so no library is loaded.
        assertEquals(VideoHost.text("m4399_ope_video_edit_upgrade_library_failure_title"), VideoHost.dialog().get(0));
        // Declining the upgrade dialog leads to the load-failure toast and back to the menu.
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative");
        VideoHost.run(300);
        assertEquals(VideoHost.text("m4399_record_container_sus_dynamic_load_failure"), ShadowToast.getTextOfLatestToast());
        assertTrue(VideoHost.dialog().contains(VideoHost.text("m4399_record_menu_my_video")));
        // No recording service is started after the failure, and RecordManager's state is 2.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, RecordManager.getInstance().getState());
    }
}
