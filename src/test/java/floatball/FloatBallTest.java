/*
 * Robolectric tests that log a user in through UcStart and find the float ball and its prompt
 * bubble among the views held by the shadow window manager. They drive the ball and bubble with
 * made-up touch events and push the scheduler forward with uc.run so delayed prompts, dialogs and
 * the hide flow can take place. The bubble's tap targets are private Rect fields, read by
 * reflection after a draw into an offscreen bitmap. Each test checks its result through the latest
 * dialog, toasts, the shadow web view's last loaded URL and the assist controller's ball-shown
 * flag.
 */
package floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.cocos2dx.javascript.StartAccess;
import org.cocos2dx.javascript.UcStart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.extension.index.InformationCenterDialog;
import cn.m4399.operate.extension.index.UserCenterWebDialog;
import cn.m4399.operate.provider.DeviceManager;

/** The float ball after login: its red dot, its prompts in turn, hiding it and a flip back. */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    // A user of its own: the server's coupon wait starts at a user's first ask, in any test.
    private final UcStart uc = new UcStart("1002");
    /**
     * The activity returned by login; the tests use it to get the window, sensor and screen
     * services.
     */
    private Activity game;

    /**
     * Runs before each test, so each test starts with a fresh login and its own ball and bubble
     * windows.
     */
    @Before
    public void login() throws Exception {
        game = uc.login();
        // Moves the scheduler 1000 ms past login; the first test expects the ball to be attached
        // and the red-dot request sent by this point.
        uc.run(1000);
    }

    /**
     * Returns the first window view of the given type, or null if none is attached; the drag test
     * uses the null case to check that the close area has come up.
     */
    private <T extends View> T window(Class<T> type) {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * The down time and the event time are both set to now, and meta state is 0, so each call
     * makes a separate single-pointer event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * getDeclaredField looks only at the given class and not its superclasses, so callers pass the
     * declaring class, such as BubbleView for a BubbleWindow or FloatBallView for a
     * FloatBallView2.
     */
    private static Object field(Class<?> type, Object of, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** Taps the bubble's link ("lookRect") or its close icon ("closeRect"), where it drew them. */
    private static void tap(BubbleWindow bubble, String rect) throws Exception {
        // The draw comes before the read so the rect holds where this layout put it. Only
        // ACTION_DOWN is sent, so the bubble has to act on the down alone.
        bubble.draw(new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect at = (Rect) field(BubbleView.class, bubble, rect);
        touch(bubble, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY());
    }

    @Test
    public void ballComesUpWithItsRedDotAndItsPromptsInTurnAndTheBonusOpensTheUserCenter() throws Exception {
        FloatBallView2 ball = window(FloatBallView2.class);
        assertTrue(ball.isAttached());
        // The red-dot request carries the logged-in uid, which is "1002" because of the UcStart
        // argument above.
        assertEquals("1002", uc.asked("game-reddot.html").get(0).params.get("uid"));
        assertEquals(true, field(FloatBallView.class, ball, "showBadge"));

        // The first-run hint, then the delayed coupon, the bonus and the complaint message.
        BubbleWindow bubble = window(BubbleWindow.class);
        assertEquals(ResUtils.getString("m4399_ope_fab_close_prompt"), bubble.item.title);
        // Three prompts are queued behind the first-run hint: the coupon, the bonus and the
        // complaint message.
        assertEquals(3, bubble.getPendingCount());
        // Each run of 5100 ms moves the bubble on by one prompt.
        uc.run(5100);
        int wait = DeviceManager.getInstance().getCouponDelayManager().getDelaySeconds();
        // The coupon wait is counted in seconds from the user's first ask, so some of its 600
        // seconds have already passed by now, but more than 540 remain.
        assertTrue(wait > 540 && wait <= 600);
        // Integer division gives whole minutes: a wait of 599 seconds shows "Play 9 more minutes",
        // and 600 shows 10.
        assertEquals("Play " + wait / 60 + " more minutes to get a coupon", bubble.item.content);
        uc.run(5100);
        assertEquals("A gift for game_key", bubble.item.title);

        // "Open" on the bonus: its page, in the user center.
        tap(bubble, "lookRect");
        // Gives the user center dialog time to come up after the tap.
        uc.run(300);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center instanceof UserCenterWebDialog && center.isShowing());
        WebView page = center.findViewById(ResUtils.id("m4399_native_webview"));
        assertEquals("https://m.uc.example/uc/index.html?game_key=game_key#/gift", shadowOf(page).getLastLoadedUrl());
        // The ball stays hidden while the user center is showing.
        assertFalse(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
    }

    @Test
    public void ballDroppedOnTheCloseAreaHidesOnceConfirmedAndAFlipBringsItBack() throws Exception {
        FloatBallView2 ball = window(FloatBallView2.class);
        // Adding 30 to the ball's position puts the touch inside it rather than on its edge.
        int x = ball.getPosX() + 30;
        int y = ball.getPosY() + 30;
        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        // A move of 20 pixels in each direction starts a drag, and the close area window appears
        // after the 100 ms run.
        touch(ball, MotionEvent.ACTION_MOVE, x + 20, y + 20);
        uc.run(100);
        CloseAreaView area = window(CloseAreaView.class);
        assertNotNull(area);
        // Down to the middle of the close area at the bottom of the screen.
        int toX = ball.getScreenWidth() / 2;
        // Aims at the vertical middle of the close area and another 40 pixels up: with a screen
        // height of 1920 and an area height of 200, toY is 1920 - 100 - 40 = 1780.
        int toY = ball.getScreenHeight() - area.getHeight() / 2 - 40;
        touch(ball, MotionEvent.ACTION_MOVE, toX, toY);
        assertTrue(area.isInCloseArea());
        // Releasing over the close area asks for confirmation before hiding the ball.
        touch(ball, MotionEvent.ACTION_UP, toX, toY);
        uc.run(200);

        Dialog hide = ShadowDialog.getLatestDialog();
        assertTrue(hide instanceof HideDialog && hide.isShowing());
        StartAccess.find(hide.getWindow().getDecorView(), ResUtils.getString("m4399_ope_fab_hide_positive")).performClick();
        uc.run(200);
        assertFalse(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
        // After hiding, a toast tells the user that flipping the device brings the ball back.
        assertEquals(ResUtils.getString("m4399_ope_fab_hide_flip_device_redisplay"), ShadowToast.getTextOfLatestToast());

        // Face up, then face down within two seconds.
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // The two gravity readings are 500 ms apart, within the two-second window; a positive z
        // followed by a negative z means face up, then face down.
        long t = SystemClock.elapsedRealtimeNanos();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{0, 0, 9.75f}).setTimestamp(t).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{0, 0, -9.78f}).setTimestamp(t + 500_000_000L).build());
        uc.run(200);
        assertTrue(DeviceManager.getInstance().getNetworkSwitch().isBallShown());
    }

    @Test
    public void complaintMessagePromptOpensTheMessageListAndClearsTheRedDot() throws Exception {
        // Taps are sent straight to the bubble, so the queue is the one set up at login.
        BubbleWindow bubble = window(BubbleWindow.class);
        // Closing a prompt shows the next one at once.
        tap(bubble, "closeRect");
        // The three closes pass the hint, the coupon and the bonus, which leaves the
        // complaint-message prompt.
        tap(bubble, "closeRect");
        tap(bubble, "closeRect");
        assertEquals(ResUtils.getString("m4399_ope_fab_msg_prompt"), bubble.item.content);
        tap(bubble, "lookRect");
        // Waits as long as the message list takes to open, with no fixed time.
        uc.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InformationCenterDialog);
        Dialog messages = ShadowDialog.getLatestDialog();
        assertTrue(messages.isShowing());
        assertTrue(UcStart.screen(game).contains("dialog: " + ResUtils.getString("m4399_ope_uc_information_center")));
        WebView page = messages.findViewById(ResUtils.id("m4399_native_webview"));
        // The list URL carries a state value built from the uid, "state-1002".
        assertEquals("https://m.uc.example/complaint/list.html?game_key=game_key&state=state-1002",
                shadowOf(page).getLastLoadedUrl());
        // The ball window is looked up again to check that opening the messages cleared its red
        // dot.
        assertEquals(false, field(FloatBallView.class, window(FloatBallView2.class), "showBadge"));
    }
}
