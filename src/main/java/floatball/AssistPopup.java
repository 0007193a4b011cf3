/*
 * Manages one activity's floating ball: the ball view, a close drop area, a speech bubble, an
 * ActivityWatcher and a gravity detector. Ball gestures arrive through FloatBallListener and
 * activity lifecycle events through ActivityLifecycleListener. Taps are forwarded to the
 * OnStateListener the controller binds. Prompt and badge calls need init to have attached the
 * ball, which isReady checks. It also times how long the ball stays visible and reports the total
 * when it hides.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONObject;

class AssistPopup implements ActivityWatcher.ActivityLifecycleListener, FloatBallView2.FloatBallListener {

    private ActivityWatcher activityWatcher;
    private FloatBallView2 contentView;
    private CloseAreaView closeArea;

    private BubbleWindow bubble;
    private AssistPopupFactory.OnStateListener callback;
    private GravityDetector gravityDetector;

    private boolean running;
    private boolean counting;
    private long showStart;
    private long totalDuration;

    private boolean canShow = true;

    /**
     * If the activity is not alive every view stays null; showViews, hide, release and
     * setMenuVisible check for that, while isReady returns false.
     */
    AssistPopup(AssistPopupFactory.PopupBuilder builder) {
        Activity activity = builder.activity;

        if (!SystemChecks.isAlive(activity)) {
            return;
        }

        activityWatcher = new ActivityWatcher(activity);
        contentView = FloatBallView.builder(activity)
                .setIconStyle(builder.yOffset).setDirection(builder.xOffset)
                .build();
        closeArea = new CloseAreaView(activity);
        bubble = new BubbleWindow(activity);
    }

    void showViews() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
            contentView.attach();
            contentView.stopSnap();
            if (gravityDetector != null) {
                gravityDetector.stop();
            }
        }
        if (bubble != null) {
            bubble.setVisibility(View.VISIBLE);
        }
    }

    void setTimingEnabled() {
        running = true;
    }

    /**
     * While dragging, the bubble is removed and the close area shown with the current hover point.
     */
    @Override
    public void onPositionChanged(int x, int y) {
        bubble.removeWindow();
        closeArea.show();
        closeArea.updateHover(x, y);
    }

    @Override
    public void onHide() {
        // canShow is false for 500 ms after a drop onto the close area, which keeps that gesture
        // from also opening the user center.
        if (null != callback && canShow) {
            onVisibilityChanged(true, false);
            callback.onTriggered();
        }
    }

    @Override
    public void onAction(Context context, boolean dragged) {
        closeArea.hide();
        // Opens the hide dialog only when the release lands in the close area and dragged is
        // false.
        if (closeArea.isInCloseArea() && !dragged) {
            canShow = false;
            HideDialog.checkAndShow(context);
        }
        ClickEventReporter.reportEvent(1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                canShow = true;
            }
        }, 500);
    }

    @Override
    public void onClick() {
        DeviceManager.getInstance().getNetworkSwitch().onNetworkState(false);
        contentView.savePosition(false);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        bubble.onSizeChanged(width, height);
        contentView.onSizeChanged(width, height);
        closeArea.setScreenSize(width, height);
    }

    @Override
    public void onStopped(Activity activity) {
        if (null != gravityDetector) {
            gravityDetector.stop();
        }
    }

    /**
     * Starts the gravity detector when the ball is not attached.
     */
    @Override
    public void onStarted(Activity activity) {
        if (!isReady()) {
            gravityDetector.start();
        }
    }

    /**
     * A visible event stamps the start time. A hide while timing is armed either adds the span to
     * the total, when it opens the user center after markPaused, or sends total plus span and
     * stops. Example: shown at 0 and paused, user center at 5000, so the total is 5000; a final
     * hide at 8000 reports 5000 + 3000 = 8000.
     */
    @Override
    public void onVisibilityChanged(boolean visible, boolean isStartUsercenter) {
        if (visible) {
            showStart = System.currentTimeMillis();
        } else {
            if (running) {
                long now = System.currentTimeMillis();
                if (isStartUsercenter && counting) {
                    totalDuration = totalDuration + now - showStart;
                    showStart = System.currentTimeMillis();
                    counting = false;
                } else {
                    JSONObject value = new JSONObject();
                    try {
                        value.put("duration",
                                String.valueOf(totalDuration + now - showStart));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ClickEventReporter.reportClickEvent(73, value.toString());
                    // The extra event is sent only when the visible time was never added to the
                    // total.
                    if (!counting && totalDuration <= 0) {
                        ClickEventReporter.reportEvent(72);
                    }
                    totalDuration = 0;
                    running = false;
                }
            }
        }
    }

    @Override
    public void onPress() {
        int x = contentView.getPosX();
        int y = contentView.getPosY();
        int size = contentView.getSize();
        bubble.showAt(x, y, size);
    }

    @Override
    public void onDestroyed(Activity activity) {
        release();
    }

    @Override
    public void onRelease() {

    }

    public void showDetail() {
        bubble.reset();
    }

    /**
     * Hit-tests only ACTION_DOWN. A position of (0, 0) is treated as unknown and skipped. Example:
     * ball at (100, 200), size 60: hits need 80 < x < 160 and 180 < y < 260. On the listed models,
     * when excess is not supported, the right edge grows by |posX| and posY is taken as absolute.
     */
    void handleTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        Pair<Integer, Integer> positionPair = ballPosition();
        int posX = positionPair.first == null ? 0 : positionPair.first;
        int posY = positionPair.second == null ? 0 : positionPair.second;
        if (posX != 0 || posY != 0) {
            int size = contentView.getSize();
            Logger.printError("assist click ballX: %s, ballY: %s, ballSize: %s", posX, posY, size);
            String model = BuildInfo.model;
            boolean applyOffset = !SessionManager.getInstance().getProvider().isSupportExcess();
            int offsetX = 0;
            if (applyOffset && (model.equals("SM-G9730")
                    || model.equals("ANE-TL00") || model.equals("V2199A")
                    || model.contains("YAL-AL") || model.equals("V2196A"))) {
                offsetX = Math.abs(posX);
                posY = Math.abs(posY);
            }
            Logger.printError("assist click x: %s, y: %s", touchX, touchY);
            if (touchX > posX - size / 3 && touchX < posX + size + offsetX
                    && touchY > posY - size / 3 && touchY < posY + size) {
                DeviceManager.getInstance().getNetworkSwitch().openUserCenter();
            }
        }
    }


    public void show(AssistPopupFactory.Prompt prompt) {
        showWithAction(prompt, null);
    }

    /**
     * Ignored until the ball is attached; onPress positions the bubble next to the ball.
     */
    public void showWithAction(AssistPopupFactory.Prompt prompt, AssistPopupFactory.OnActionListener listener) {
        if (!isReady()) {
            return;
        }

        bubble.show(prompt, listener);
        onPress();
    }

    public void setCallback(AssistPopupFactory.OnStateListener callback) {
        this.callback = callback;
    }

    public void setBallVisible(boolean shown) {
        if (!isReady()) {
            return;
        }
        contentView.setBadgeVisible(shown);
    }

    void setMenuVisible(boolean visible) {
        if (null != contentView) {
            contentView.setDraggable(visible);
        }
    }

    /**
     * normal saves the position first and starts the gravity detector after detaching.
     */
    void hide(boolean normal) {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            if (normal) {
                contentView.savePosition(true);
            }
            contentView.detach(true);
            if (normal) {
                gravityDetector.start();
            }
        }
        if (bubble != null) {
            bubble.setVisibility(View.GONE);
        }
        if (closeArea != null) {
            closeArea.hide();
        }
    }

    /**
     * Closes any visibility span, which may send its duration report, then detaches the views and
     * unregisters the watcher. The position is saved only if the ball is still attached after the
     * detach.
     */
    public void release() {
        onVisibilityChanged(false, false);
        if (contentView != null) {
            contentView.detach(false);
            if (contentView.isAttached()) {
                contentView.savePosition(false);
            }
            contentView.onPress();
            closeArea.removeView();
            bubble.removeWindow();
            activityWatcher.unregister();
        }
        if (gravityDetector != null) {
            gravityDetector.stop();
        }
        ClickEventReporter.reportEvent(130);
    }

    void setLocked(boolean locked) {
        HideDialog.setLocked(locked);
        if (null != gravityDetector && locked) {
            gravityDetector.stop();
        }
    }

    /**
     * Returns at once when the ball is already attached, so repeated calls do not register twice;
     * otherwise it also creates a new gravity detector.
     */
    public void init() {
        if (contentView.isAttached()) {
            return;
        }
        contentView.restorePosition();
        activityWatcher.register(this);
        contentView.setListener(this);
        contentView.attach();
        gravityDetector = new GravityDetector();
        gravityDetector.init(DeviceManager.getInstance().getActivity());
    }

    public boolean isReady() {
        return contentView != null && contentView.isAttached();
    }

    boolean isVisible() {
        return contentView.isAttached()
                && contentView.getVisibility() == View.VISIBLE;
    }

    public void markPaused() {
        counting = true;
    }

    /**
     * Saves the position, hides the ball, then puts it back at the saved spot and shows it.
     */
    void restore() {
        if (null != contentView) {
            contentView.savePosition(true);
            hide(false);
            contentView.restorePosition();
            showViews();
        }
    }

    Pair<Integer, Integer> ballPosition() {
        return new Pair<>(contentView.getPosX(), contentView.getPosY());
    }

    boolean isLocked() {
        return HideDialog.isLocked();
    }
}
