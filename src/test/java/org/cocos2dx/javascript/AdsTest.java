/*
 * Robolectric tests for the game's ads: each one launches AppActivity through Start, calls its
 * static ad methods as the game's script does, and moves the scheduler on with Start.run. The ad
 * views are found by the text they show, and a dialog ad is closed through its "Close" button.
 * Results are read from the strings the Cocos2dx bridge recorded as sent to the script. launch
 * notes how many strings were already recorded, so sent only counts those that came after it.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.elvatix.zendezo.core.AdServer;
import com.elvatix.zendezo.error.AdErrorMessages;

import org.cocos2dx.javascript.util.UIUtils;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import placeholder.PlaceholderAd;

/** The game's ads, driven through AppActivity's static methods as the game's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Saves the starting reward video ID, because several tests change this static value and it
     * would otherwise carry over into the tests after them.
     */
    private final String rewardId = AppConfig.RewardVideoViewID;
    /**
     * Index into the bridge's record at the last launch; sent reads only what comes after it.
     */
    private int from;

    @After
    public void restore() {
        AppConfig.RewardVideoViewID = rewardId;
    }

    private AppActivity launch() throws Exception {
        AppActivity activity = (AppActivity) Start.launch();
        // Each launch resets the starting point, so the reward loop's iterations do not see one
        // another's events.
        from = Cocos2dxJavascriptJavaBridge.sentToScript().size();
        return activity;
    }

    /** The events sent to the given script handler since launch. */
    private List<String> sent(String handler) {
        List<String> all = Cocos2dxJavascriptJavaBridge.sentToScript();
        List<String> out = new ArrayList<>();
        for (String s : all.subList(from, all.size())) {
            if (s.startsWith("window." + handler + "('")) {
                // The event name starts after "window." (7 characters) plus "('" (2), so at the
                // handler's length plus 9, and ends at the next quote. For listener_Video (14
                // characters) it starts at index 23.
                out.add(s.substring(handler.length() + 9, s.indexOf('\'', handler.length() + 9)));
            }
        }
        return out;
    }

    private static View ad(AppActivity activity, String word) {
        View text = Start.find(activity.getWindow().getDecorView(), word);
        // Returns the parent of the text view that shows the word, taken as the ad's view, or null
        // once the ad has been removed.
        return text == null ? null : (View) text.getParent();
    }

    private static void closeShownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking Close must dismiss the dialog at once, with no scheduler run between the click
        // and the check.
        Start.find(dialog.getWindow().getDecorView(), "Close").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerLoadsAtItsPlaceShowsAndCloses() throws Exception {
        AppActivity activity = launch();
        AppActivity.loadBanner(0, 0, 600, true);
        Start.run(1000);
        View banner = ad(activity, "Banner ad");
        assertTrue(banner.isShown());
        assertEquals(UIUtils.dip2px(activity, 18), banner.getX(), 0.5f);
        // The banner sits 18 dp from the left and 80 dp above the bottom of the screen, both
        // converted to pixels, with half a pixel of tolerance.
        assertEquals(UIUtils.dip2px(activity, UIUtils.getScreenHeightDp() - 80), banner.getY(), 0.5f);
        assertEquals(Arrays.asList("loadSuccess"), sent("listener_Banner"));

        AppActivity.hideBanner();
        // Hiding and showing keep the same banner view; only closing it removes it.
        assertFalse(banner.isShown());
        AppActivity.showBanner(0, 0);
        assertTrue(banner.isShown());

        Start.find(banner, "Close").performClick();
        Start.run(100);
        assertNull(ad(activity, "Banner ad"));
        assertEquals(Arrays.asList("loadSuccess", "close"), sent("listener_Banner"));
    }

    @Test
    public void rewardVideoOfEachChannelRewardsClosesAndReloads() throws Exception {
        // Each ID is launched in turn, and the ID is the assertion message, so a failure names the
        // ID that caused it.
        for (String id : new String[]{"pangle_reward", "tencent_reward", "kuaishou_reward", "baidu_reward"}) {
            AppConfig.RewardVideoViewID = id;
            launch();
            Start.run(1000);
            assertEquals(id, Arrays.asList("loadSuccess"), sent("listener_Video"));

            AppActivity.showRewardVideo();
            Start.run(500);
            assertEquals(id, Arrays.asList("loadSuccess", "show"), sent("listener_Video"));
            assertNotNull(Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reward video"));
            // Playing for PLAY_MS is what triggers finish, the reward event.
            Start.run(PlaceholderAd.PLAY_MS);
            assertEquals(id, Arrays.asList("loadSuccess", "show", "finish"), sent("listener_Video"));

            closeShownAd();
            Start.run(1000);
            // Closing an ad also starts the next load, which adds a second loadSuccess.
            assertEquals(id, Arrays.asList("loadSuccess", "show", "finish", "close", "loadSuccess"), sent("listener_Video"));
        }
    }

    @Test
    public void rewardVideoClosedBeforeItsEndGivesNoReward() throws Exception {
        AppConfig.RewardVideoViewID = "early_close_reward";
        launch();
        Start.run(1000);
        AppActivity.showRewardVideo();
        Start.run(300);
        closeShownAd();
        // Closed before PLAY_MS had passed, so even after the full play time there is no finish
        // event.
        Start.run(PlaceholderAd.PLAY_MS);
        assertEquals(Arrays.asList("loadSuccess", "show", "close", "loadSuccess"), sent("listener_Video"));
    }

    @Test
    public void rewardVideoAskedForInItsCoolingTimeFails() throws Exception {
        AppConfig.RewardVideoViewID = "cooling_reward";
        launch();
        // The load started with the activity is not answered yet, so showing asks for a new load.
        AppActivity.showRewardVideo();
        Start.run(100);
        assertEquals(Arrays.asList("loadFail"), sent("listener_Video"));
        String cooling = AdErrorMessages.coolingMessage(AdServer.COOLING_TIME);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FMLog")) {
            // Any FMLog entry that ends with the cooling message for AdServer.COOLING_TIME is
            // enough.
            logged |= item.msg.endsWith(cooling);
        }
        assertTrue(logged);

        // The first load's answer still shows the video that was asked for.
        Start.run(1000);
        // The loadFail comes first; the load started at launch then succeeds and shows the video
        // the game asked for.
        assertEquals(Arrays.asList("loadFail", "loadSuccess", "show"), sent("listener_Video"));
    }

    @Test
    public void fullScreenVideoShowsFinishesAndCloses() throws Exception {
        launch();
        Start.run(1000);
        AppActivity.showFullVideo();
        // Runs past the play time so finish comes before close.
        Start.run(PlaceholderAd.PLAY_MS + 300);
        assertNotNull(Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Full-screen video"));
        closeShownAd();
        Start.run(100);
        assertEquals(Arrays.asList("loadSuccess", "show", "finish", "close"), sent("listener_FullVideo"));
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        launch();
        Start.run(1000);
        AppActivity.showInterstitial();
        Start.run(100);
        assertNotNull(Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Interstitial ad"));
        closeShownAd();
    }

    @Test
    public void nativeAdShowsAThirdDownTheScreenAndCloses() throws Exception {
        AppActivity activity = launch();
        Start.run(1000);
        View ad = ad(activity, "Native ad");
        // The native ad is loaded at launch but stays hidden until showNativeAd is called.
        assertFalse(ad.isShown());

        AppActivity.showNativeAd(0, 0);
        Start.run(200);
        assertTrue(ad.isShown());
        // It is the parent of the ad view that sits a third of the way down, at a third of the
        // screen height in dp converted to pixels.
        assertEquals(UIUtils.dip2px(activity, UIUtils.getScreenHeightDp() / 3), ((View) ad.getParent()).getY(), 0.5f);
        assertEquals(Arrays.asList("loadSuccess", "show"), sent("listener_NativeAd"));

        Start.find(ad, "Close").performClick();
        Start.run(100);
        // Close removes the native ad's view, so it can no longer be found by its text.
        assertNull(ad(activity, "Native ad"));
        assertEquals(Arrays.asList("loadSuccess", "show", "close"), sent("listener_NativeAd"));
    }
}
