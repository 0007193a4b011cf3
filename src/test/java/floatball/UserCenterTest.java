/*
 * Robolectric tests for the user center dialog that a tap on the float ball opens. Setup logs in,
 * taps the ball and takes the dialog, its web view and the JavaScript object registered on that
 * view as "opeNativeApi". The tests call that object's methods as the page's script would. They
 * check what follows through the shadow web view's last loaded URL and evaluated script, the
 * latest dialog, toasts, the activities UcStart recorded as started, and the assist controller's
 * ball-shown flag.
 */
package floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.cocos2dx.javascript.UcStart;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

import app.dialog.AccountVerifyDialog;
import app.dialog.ViceDialog;
import app.ui.FragmentLauncher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.UserCenterWebDialog;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The user center, opened by a tap on the float ball; its page's script does not run here, so the
 * test calls the page's bridge (opeNativeApi) as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * With no argument, UcStart logs in the user whose uid the bridge reports as "1001".
     */
    private final UcStart uc = new UcStart();
    private Activity game;
    private UserCenterWebDialog center;
    private WebView page;
    /**
     * The page's bridge object, taken from the shadow web view by the name the page script uses.
     */
    private UserCenterJsInterface bridge;

    /**
     * Runs before each test, so every test starts with the center freshly opened from the ball.
     */
    @Before
    public void openFromTheBall() throws Exception {
        game = uc.login();
        uc.run(1000);
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof FloatBallView2) {
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same point 50 ms apart make a tap and not a drag. The
                // loop sends them to every FloatBallView2 window it finds.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 235, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 235, 0));
            }
        }
        // Gives the user center dialog 300 ms to come up before it is read.
        uc.run(300);
        // The cast relies on the center being the latest dialog shown after the tap.
        center = (UserCenterWebDialog) ShadowDialog.getLatestDialog();
        page = center.findViewById(ResUtils.id("m4399_native_webview"));
        bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
    }

    @Test
    public void ballTapOpensTheEntryPageWhoseBridgeServesTheUserAndOpensItsWindows() throws Exception {
        assertTrue(center.isShowing());
        assertEquals("https://m.uc.example/uc/index.html?game_key=game_key", shadowOf(page).getLastLoadedUrl());
        // The ball stays hidden for as long as the center is open.
        assertFalse(DeviceManager.getInstance().getNetworkSwitch().isBallShown());

        assertEquals("1001", new JSONObject(bridge.user()).getString("uid"));
        // The game's union comes from the pay config loaded at the start.
        assertEquals("union-game_key", new JSONObject(bridge.game()).getString("union"));
        // sync returns its parsed JSON as a map's string form, so {"c7":3} comes back as {c7=3}.
        assertEquals("{c7=3}", bridge.sync("{\"c7\":3}"));
        center.onWindowFocusChanged(true);
        // When the dialog regains focus, the page is told the coupon render status for the key
        // that was synced, c7.
        assertEquals("opeApi.couponRenderStatus('[c7]')", shadowOf(page).getLastEvaluatedJavascript());

        // The JSON gives the new window's title, its URL and whether it shows a navigation bar;
        // the title then appears in the screen dump.
        bridge.openNewWindow("{\"title\":\"Gifts\",\"url\":\"https://m.uc.example/gift.html\",\"showNavigationBar\":true}");
        uc.run(200);
        Dialog vice = ShadowDialog.getLatestDialog();
        assertTrue(vice instanceof ViceDialog && vice.isShowing());
        assertTrue(UcStart.screen(game).contains("dialog: Gifts"));
        assertEquals("https://m.uc.example/gift.html",
                shadowOf((WebView) vice.findViewById(ResUtils.id("m4399_native_webview"))).getLastLoadedUrl());
        bridge.closeNewWindow();
        uc.run(100);
        // closeNewWindow closes the secondary window and leaves the center open.
        assertFalse(vice.isShowing());

        bridge.changePasswordClick("user1001", "https://m.uc.example/password.html", true);
        // The verify dialog comes after an oauth request, so the test first waits for that request
        // and then for the dialog to show.
        uc.runUntil(() -> !uc.asked("oauth.html").isEmpty());
        uc.run(500);
        Dialog verify = ShadowDialog.getLatestDialog();
        assertTrue(verify instanceof AccountVerifyDialog && verify.isShowing());
        assertTrue(UcStart.screen(game).contains("dialog: user1001"));
        // Dismissed here so it is not the latest dialog for the steps that follow.
        verify.dismiss();

        // A toast action carries its text in action_args.prompt.
        bridge.performAction("{\"action_type\":\"toast\",\"action_args\":{\"prompt\":\"See you\"}}");
        uc.runUntil(() -> "See you".equals(ShadowToast.getTextOfLatestToast()));

        bridge.serviceClick("{\"serviceUrl\":\"https://m.uc.example/service.html\"}");
        uc.run(200);
        // The customer service screen opens as a new OperateActivity, the last one UcStart
        // recorded as started, with the fragment's class name in its intent.
        Activity service = uc.started.get(uc.started.size() - 1);
        assertTrue(service instanceof OperateActivity);
        assertTrue(UcStart.screen(service).contains("window: " + ResUtils.getString("m4399_ope_index_customer_service_web_title")));
        assertEquals(CustomerServiceFragment.class.getName(),
                service.getIntent().getStringExtra(FragmentLauncher.KEY_FRAGMENT));
    }

    @Test
    public void pageReadyHidesThePlaceholderAndTakesBackWhichCancelsTheCenterBefore() throws Exception {
        // The web view's engine reports the load; the page tells the bridge once it is ready.
        View placeholder = center.findViewById(ResUtils.id("m4399_ope_id_iv_cpb"));
        // Load progress alone leaves the placeholder showing; only the page's hidePlaceholder call
        // hides it, after the 100 ms run.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        bridge.hidePlaceholder();
        uc.run(100);
        assertEquals(View.GONE, placeholder.getVisibility());
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Here back does not close the center. It is handed to the page's script as
        // opeApi.onBackPressed().
        assertTrue(center.isShowing());
        assertEquals("opeApi.onBackPressed()", shadowOf(page).getLastEvaluatedJavascript());

        center.setVideoReady(false);
        // With the ready flag cleared, back cancels the center, and the ball returns once it has
        // closed.
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        uc.run(100);
        assertFalse(center.isShowing());
        assertTrue(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
    }

    @Test
    public void sphereSettingOnBringsTheBallBackOnceTheCenterClosesAndOffKeepsItHidden() throws Exception {
        bridge.setShowSphere(false, "left");
        // Turning the setting off and then on ends with it on, but the ball stays hidden until the
        // center closes.
        bridge.setShowSphere(true, "left");
        uc.run(100);
        assertTrue(bridge.getShowSphere());
        assertFalse(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
        center.cancel();
        uc.run(100);
        assertTrue(DeviceManager.getInstance().getNetworkSwitch().isBallShown());

        // Reopens the center through the assist controller, so the second half starts with the
        // ball hidden again.
        DeviceManager.getInstance().getNetworkSwitch().openUserCenter();
        uc.run(100);
        // The call goes to the bridge taken in setup.
        bridge.setShowSphere(false, "left");
        uc.run(100);
        assertFalse(bridge.getShowSphere());
        center.cancel();
        uc.run(100);
        // With the setting off, closing the center leaves the ball hidden.
        assertFalse(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
    }

    @Test
    public void pageThatFailsShowsTheErrorViewWhoseTapReloadsItOnlyWhenOnline() throws Exception {
        // The web view's engine reports the page's failure.
        final String url = shadowOf(page).getLastLoadedUrl();
        // A main-frame error means the page itself failed, not one of its resources.
        shadowOf(page).getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        uc.run(100);
        View retry = center.findViewById(ResUtils.id("m4399_webview_error_view_container"));
        assertEquals(View.VISIBLE, retry.getVisibility());
        // On failure the center stays open and shows its error view instead of closing.
        assertTrue(center.isShowing());

        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network counts as offline, so a tap on retry loads only about:blank.
        shadowOf(network).setActiveNetworkInfo(null);
        retry.performClick();
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        // Once the saved network info is restored, retry reloads the failed URL and shows the web
        // view again.
        shadowOf(network).setActiveNetworkInfo(connected);
        retry.performClick();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void ballComesBackOnlyOnceNoOverlayIsLeft() throws Exception {
        // The assist controller keeps track of which overlays are up and decides when the ball may
        // come back.
        AssistController assist = DeviceManager.getInstance().getNetworkSwitch();
        // A face check comes up over the user center.
        assist.markShown(AssistController.Trigger.FV);
        // With the face check still marked as shown, closing the center does not bring the ball
        // back.
        center.cancel();
        uc.run(100);
        assertFalse(assist.isBallShown());
        // Dismissing the last overlay left is what brings the ball back.
        assist.dismissTrigger(AssistController.Trigger.FV);
        uc.run(100);
        assertTrue(assist.isBallShown());
    }
}
