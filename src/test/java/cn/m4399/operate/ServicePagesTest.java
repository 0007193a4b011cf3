/*
 * Robolectric tests that feed links to a logged-in game from UcStart and check what each link
 * opens. Links go in through JumpHandler.handleUrlAction or through the user center's
 * UserCenterJsInterface. After each action the test calls uc.run(200) before it checks anything:
 * the list that call returns holds the intents started, and uc.started collects the activities.
 * The service pages are checked by fragment class, entry URL, title and orientation. The game
 * box's pages are checked by intent extras and action, and its download is checked through the
 * offer dialog, the toast and the DownloadManager request.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.cocos2dx.javascript.StartAccess;
import org.cocos2dx.javascript.UcStart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.operate.ui.JumpHandler;
import app.ui.FragmentLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.UserCenterJsInterface;

/** Customer service from the SDK's links, and the game box's download offered for an account switch. */
@RunWith(RobolectricTestRunner.class)
public class ServicePagesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own UcStart and
     * logs in afresh.
     */
    private final UcStart uc = new UcStart();
    private Activity game;

    @Before
    public void login() throws Exception {
        game = uc.login();
    }

    /** The page the last link opened: its activity, with the fragment and arguments it was given. */
    private Activity opened() throws Exception {
        // The link's work runs first, so the newest started activity is the one this link opened.
        uc.run(200);
        return uc.started.get(uc.started.size() - 1);
    }

    /**
     * Fragment arguments travel as a Bundle extra under FragmentLauncher.KEY_ARGUMENTS.
     */
    private static Bundle args(Activity page) {
        return page.getIntent().getBundleExtra(FragmentLauncher.KEY_ARGUMENTS);
    }

    @Test
    public void serviceLinksOpenTheServicePageWithTheTitleAndOrientationTheyCarry() throws Exception {
        // The page URL follows the colon; its title parameter becomes the window title and is cut
        // from the entry URL, so q=1 stays and title=Help is dropped.
        JumpHandler.handleUrlAction(game, null, "jump-to-server:https://m.uc.example/service.html?q=1&title=Help");
        Activity page = opened();
        assertEquals(CustomerServiceFragment.class.getName(), page.getIntent().getStringExtra(FragmentLauncher.KEY_FRAGMENT));
        assertEquals("https://m.uc.example/service.html?q=1", args(page).getString("HtmlFragment.KEY_ENTRY_URL"));
        assertTrue(UcStart.screen(page).contains("window: Help"));

        // The user center's service entry with its call place: the "54" page in the orientation it asks.
        UserCenterJsInterface bridge = new UserCenterJsInterface(game, null, null, "", null);
        // The JSON gives serviceUrl plus a config with a title, the orientation as a string and an
        // empty alternate link; this must open CustomerServiceFragment54 with the activity set to
        // portrait.
        bridge.serviceClick("{\"serviceUrl\":\"https://m.uc.example/54.html\",\"config\":{\"title\":\"Service\","
                + "\"orientation\":\"" + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT + "\",\"alternate_link\":\"\"}}");
        page = opened();
        assertEquals(CustomerServiceFragment54.class.getName(), page.getIntent().getStringExtra(FragmentLauncher.KEY_FRAGMENT));
        assertEquals("https://m.uc.example/54.html", args(page).getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
    }

    @Test
    public void guideAndForumLinksOpenTheirPagesInTheGameBox() throws Exception {
        // Once StartAccess.routeGameBox() has run, the strategy link must start exactly one intent
        // whose extras send the game box to its game detail page on tab 1.
        StartAccess.routeGameBox();
        JumpHandler.handleUrlAction(game, null, "jump-to-strategy");
        Intent guides = uc.run(200).get(0);
        assertEquals("gamedetail/activity", guides.getStringExtra("routerUrl"));
        assertEquals(1, guides.getIntExtra("com.m4399.gamecenter.tab.current.item", -1));

        // The circle link starts the forums-details action instead.
        JumpHandler.handleUrlAction(game, null, "jump-to-circle");
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", uc.run(200).get(0).getAction());
    }

    @Test
    public void switchingAccountsWithoutTheGameBoxOffersItsDownloadWhichStartsOnRequest() throws Exception {
        // With the game box's package removed, switchAccount must offer its download in a dialog
        // with a title and Later and Download buttons.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.m4399.gamecenter");
        new UserCenterJsInterface(game, null, null, "", null).switchAccount();
        uc.run(200);
        Dialog offer = null;
        // The loop keeps the last DownloadDialog that is still showing; if none is showing, offer
        // stays null and the click below throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            offer = dialog instanceof DownloadDialog && dialog.isShowing() ? dialog : offer;
        }
        assertTrue(UcStart.screen(game).containsAll(java.util.Arrays.asList("dialog: Get the game box",
                "dialog: Later", "dialog: Download")));

        // Tapping Download must close the dialog, show the running-download toast and enqueue a
        // request with the system DownloadManager.
        StartAccess.find(offer.getWindow().getDecorView(), "Download").performClick();
        assertFalse(offer.isShowing());
        assertEquals(ResUtils.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        // The task is looked up by its download URL, and the request stored under the task's
        // requestId must carry that same URL.
        DownloadTask task = DownloadTracker.getTask("https://m.dl.example/gamebox/gamecenter.apk");
        assertEquals(task.url, shadowOf(shadowOf(downloads).getRequest(task.requestId)).getUri().toString());
    }
}
