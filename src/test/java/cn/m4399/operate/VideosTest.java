/*
 * Exercises the recorded-video pages through VideoHost: the My videos list and drafts, the editor,
 * and the share dialog. saveVideo writes a 1000-byte file into the record store's cache directory,
 * gives it a duration through ShadowMediaMetadataRetriever and sets its store state to 0. Together
 * these leave the file as the recording service would. startedPage takes the next activity the
 * application started, checks which fragment it names and builds an OperateActivity from it. The
 * tests then click through the pages, pausing with VideoHost.run so posted work can finish. They
 * read the results through VideoHost.texts and VideoHost.dialog.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.widget.GridView;

import org.cocos2dx.javascript.StartAccess;
import org.cocos2dx.javascript.VideoHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.ui.FragmentLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.RecordManager;

/** The recorded videos: My videos and drafts, the editor, and the share dialog. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    private VideoHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new VideoHost();
        host.startGame();
        app = host.app;
    }

    /** A video the recorder has saved, as the recording service leaves it: written and listed. */
    private String saveVideo(String name, long ms) throws Exception {
        String path = new File(RecordManager.getInstance().store.getCacheDir(), name).getPath();
        Files.write(new File(path).toPath(), new byte[1000]);
        // The duration is given in milliseconds as text; 12000 shows as 00:12 and 65000, 65
        // seconds, as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // Marking the entry with state 0 is what makes the written file count as listed.
        RecordManager.getInstance().store.setState(path, 0);
        return path;
    }

    /** The page the last started intent names, brought up as Android does. */
    private Activity startedPage(String fragment) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // start; a second page needs a second call.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(fragment, page.getStringExtra(FragmentLauncher.KEY_FRAGMENT));
        // setup takes the activity through create, start and resume to visible, as Android would
        // when showing it.
        return Robolectric.buildActivity(OperateActivity.class, page).setup().get();
    }

    @Test
    public void myVideosListsDeletesAndLeadsToTheDrafts() throws Exception {
        saveVideo("rec_1.mp4", 12000);
        String older = saveVideo("rec_2.mp4", 65000);
        // The 8000 ms clip handed to VideoPublisher.save shows only under Drafts as 00:08, not in
        // My videos.
        VideoPublisher.save(saveVideo("clip_1.mp4", 8000));
        VideoHost.click(host.openRecordMenu(), "m4399_ope_id_record_menu_my_video");
        Activity page = startedPage("videolist.MyVideosFragment");
        VideoHost.run(1000);
        // The later saved rec_2 (01:05) comes before rec_1 (00:12), so grid child 0 below is
        // rec_2.
        assertEquals("[<, My videos, Drafts, Edit, 01:05, 00:12]", VideoHost.texts(page).toString());

        page.findViewById(ResUtils.id("m4399_record_id_nav_tv_edit")).performClick();
        GridView grid = page.findViewById(ResUtils.id("m4399_record_video_grid_videos"));
        // In edit mode a click checks the video rather than opening it; the counter then reads
        // one.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        VideoHost.run(100);
        assertTrue(VideoHost.texts(page).contains(VideoHost.text("m4399_record_video_delete_count", 1)));
        page.findViewById(ResUtils.id("m4399_ope_record_video_delete")).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(VideoHost.text("m4399_record_video_is_delete_title"), VideoHost.dialog().get(0));
        VideoHost.click(confirm, "m4399_id_tv_positive");
        VideoHost.run(1000);
        assertFalse(new File(older).exists());
        // Only rec_1 remains listed after rec_2's file is deleted from disk.
        assertEquals("[<, My videos, Drafts, Edit, 00:12]", VideoHost.texts(page).toString());

        page.findViewById(ResUtils.id("m4399_record_id_nav_tv_drafts")).performClick();
        VideoHost.run(1000);
        List<String> drafts = VideoHost.texts(page);
        assertEquals("[<, Drafts, Edit, 00:08]", drafts.subList(0, 4).toString());
        // The draft's fifth text is a timestamp: four-digit year, month and day, then hours,
        // minutes and seconds.
        assertTrue(drafts.get(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void theCheckedVideoIsTheOneDeletedAfterANewVideoJoinsTheList() throws Exception {
        String first = saveVideo("rec_1.mp4", 12000);
        VideoHost.click(host.openRecordMenu(), "m4399_ope_id_record_menu_my_video");
        // The controller is kept so the page can be paused and resumed around a new save.
        ActivityController<OperateActivity> life =
                Robolectric.buildActivity(OperateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity page = life.get();
        VideoHost.run(1000);
        page.findViewById(ResUtils.id("m4399_record_id_nav_tv_edit")).performClick();
        GridView grid = page.findViewById(ResUtils.id("m4399_record_video_grid_videos"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A new recording is saved while the page is away; it comes back listed first.
        life.pause();
        String second = saveVideo("rec_2.mp4", 65000);
        life.resume();
        VideoHost.run(1000);
        page.findViewById(ResUtils.id("m4399_ope_record_video_delete")).performClick();
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        VideoHost.run(1000);
        // The deletion follows the checked video, rec_1, not grid position 0, which is now rec_2.
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
    }

    @Test
    public void aVideoOpensInTheEditorWhichClosesWithoutTheVideoTool() throws Exception {
        String video = saveVideo("rec_1.mp4", 12000);
        VideoHost.click(host.openRecordMenu(), "m4399_ope_id_record_menu_my_video");
        Activity page = startedPage("videolist.MyVideosFragment");
        VideoHost.run(1000);
        GridView grid = page.findViewById(ResUtils.id("m4399_record_video_grid_videos"));
        // Outside edit mode, clicking a video opens it in the editor page.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity editor = startedPage("cn.m4399.operate.video.edit.ui.VideoEditFragment");
        VideoHost.run(1500);
        // The editor receives the video's file path as its input argument.
        assertEquals(video, editor.getIntent().getBundleExtra(FragmentLauncher.KEY_ARGUMENTS).getString("input"));
        // The server's tip is shown above the video.
        assertTrue(VideoHost.texts(editor).contains("Drag the ends of the bar to keep the part you want"));
        // The video tool's library does not pass its signature check; the editor closes.
        assertEquals(VideoHost.text("m4399_ope_video_edit_upgrade_library_failure_title"), VideoHost.dialog().get(0));
        // The editor stays open while the failure dialog stands; only its negative button closes
        // the page.
        assertFalse(editor.isFinishing());
        VideoHost.click(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative");
        VideoHost.run(500);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aSavedVideoIsSharedToQqWhenItIsInstalled() throws Exception {
        String video = saveVideo("rec_1.mp4", 12000);
        ShareHelper.share(host.game, video, "rec_1");
        VideoHost.run(300);
        Dialog share = ShadowDialog.getLatestDialog();
        // Grid position 0 is the first channel in this list, used for publishing in the next test;
        // position 1 is the channel whose package is installed below.
        assertEquals("[×, Game Box, Publish, QQ, WeChat]", VideoHost.dialog().toString());
        GridView channels = share.findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        // Before that package is installed, picking its channel only shows a toast.
        assertEquals(VideoHost.text("m4399_ope_share_install_qq_worn"), ShadowToast.getTextOfLatestToast());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        // installPackage registers the package with Robolectric's package manager, so the second
        // click finds it installed.
        shadowOf(app.getPackageManager()).installPackage(qq);
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        VideoHost.run(700);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        // The stream is a FileProvider content URI under the external_files root, not the raw file
        // path.
        assertEquals("content://" + app.getPackageName() + ".operate.FileProvider/external_files/op_video/record/rec_1.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void aSavedVideoIsPublishedThroughTheGameBox() throws Exception {
        String video = saveVideo("rec_1.mp4", 12000);
        // The game box route is set before sharing, so the first channel starts the box's publish
        // page.
        StartAccess.routeGameBox();
        ShareHelper.share(host.game, video, "rec_1");
        VideoHost.run(300);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        VideoHost.run(1500);

        Intent publish = shadowOf(app).getNextStartedActivity();
        assertEquals("playervideo/publish", publish.getStringExtra("routerUrl"));
        assertEquals("content://" + app.getPackageName() + ".operate.FileProvider/external_files/op_video/record/rec_1.mp4",
                publish.getStringExtra("video_path"));
        // The 12000 ms duration is handed on in whole seconds: 12000 / 1000 = 12.
        assertEquals(12, publish.getIntExtra("video_duration", 0));
    }
}
