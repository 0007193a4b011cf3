/*
 * Shows the floating ball as its own window through the WindowManager and moves it as touches and
 * the edge snapper request. Touch events go to a TouchHandler, and moves arrive through moveBy,
 * which updates two positions. posX/posY may sit up to half the ball off screen, while the
 * window's layout position is clamped to stay on screen. The position is saved and restored as a
 * fraction of the screen size, and events such as click, press and release are passed to an
 * optional listener, which detach can drop.
 */
package floatball;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;

import java.util.List;

@SuppressLint("ViewConstructor")
class FloatBallView2 extends FloatBallView implements ActivityWatcher.SizeListener, FloatBallHost {

    private FloatBallListener listener;

    /**
     * Window position; moveTo keeps it within the screen, while posX/posY hold the logical
     * position.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    private final TouchHandler touchHelper = new TouchHandler(this);

    /**
     * Screen size from WindowHelper; onSizeChanged replaces it only when this game's activity is
     * on top.
     */
    private int screenWidth;
    private int screenHeight;

    private boolean attached;
    private int posX;
    private int posY;
    /**
     * Window position last sent to the WindowManager, used by moveBy to skip updates that change
     * nothing.
     */
    private int lastY;
    private int lastX;

    FloatBallView2(Context context, BallStyle style) {
        super(context, style);
        layoutParams = WindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = WindowHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    void setListener(FloatBallListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return touchHelper.onTouch(event);
    }

    void setDraggable(boolean draggable) {
        touchHelper.setDragging(draggable);
    }

    /**
     * Does nothing unless attached. removeViewImmediate takes the window down synchronously; a
     * failure is printed, and the view still counts as detached. Passing keepListener as true
     * keeps the callbacks for a later attach.
     */
    void detach(boolean keepListener) {
        if (attached) {
            touchHelper.startScroll();
            attached = false;
            if (!keepListener) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    private void moveTo(int x, int y) {
        layoutParams.x = posX = x;
        layoutParams.y = posY = y;
        int mRadius = getSize() / 2;
        int mSize = getSize();
        // The window is clamped to [0, screen − size], while posX/posY are clamped to [−radius,
        // screen − radius]: with width 1080 and size 100, x = −80 puts the window at 0 and posX at
        // −50, and x = −30 keeps posX at −30.
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - mSize) {
            layoutParams.x = screenWidth - mSize;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - mSize) {
            layoutParams.y = screenHeight - mSize;
        }
        if (x < -mRadius) {
            posX = -mRadius;
        } else if (x > screenWidth - mRadius) {
            posX = screenWidth - mRadius;
        }
        if (y < -mRadius) {
            posY = -mRadius;
        } else if (y > screenHeight - mRadius) {
            posY = screenHeight - mRadius;
        }
    }

    @SuppressLint("ApplySharedPref")
    void savePosition(boolean reset) {
        // Stores the clamped window position as fractions of the screen, e.g. x 540 on a 1080 px
        // width is 0.5; reset stores −1 for both, which restorePosition reads as no saved
        // position.
        float pctX = layoutParams.x * 1f / screenWidth;
        float pctY = layoutParams.y * 1f / screenHeight;
        SharedPrefs.getNamed(this.getClass().getName()).putFloat("pctX", reset ? -1f : pctX).apply();
        SharedPrefs.getNamed(this.getClass().getName()).putFloat("pctY", reset ? -1f : pctY).apply();
    }

    void attach() {
        // The window is added only once and only while the current activity is alive; the snap is
        // stopped either way.
        if (!attached && SystemChecks.isAlive(DeviceManager.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchHelper.stopScroll();
    }

    boolean isAttached() {
        return attached;
    }

    void stopSnap() {
        touchHelper.stopScroll();
    }

    void restorePosition() {
        float pctX = SharedPrefs.getNamed(this.getClass().getName()).readFloat("pctX", -1f);
        float pctY = SharedPrefs.getNamed(this.getClass().getName()).readFloat("pctY", -1f);

        // A saved fraction scales to the current size, so 0.5 becomes 1200 on a 2400 px width. If
        // only one fraction is −1, that coordinate becomes minus the screen size, and moveTo
        // clamps it to the edge.
        int x = (int) (screenWidth * pctX);
        int y = (int) (screenHeight * pctY);
        if (pctX == -1f && pctY == -1f) {
            int xValue = 0,yValue = 0;
            // With no saved position, the ball is placed by the configured direction: left,
            // bottom, right or top edge, centred along it, with an extra bar-height offset in some
            // orientations.
            switch (config.sizes.direction){
                case 0:
                    if(SessionManager.getInstance().getProvider().isPortrait()) {
                        yValue = (screenHeight - getSize()) / 2;
                    }else{
                        yValue = (screenHeight - getSize()) / 2 +ImmersiveHelper.getRemoteBarHeight();
                    }
                    xValue = 0;
                    moveTo(xValue, yValue);
                    return;
                case 1:
                    xValue = (screenWidth - getSize()) / 2;
                    yValue = screenHeight - getSize();
                    moveTo(xValue, yValue);
                    return;
                case 2:
                    xValue = screenWidth - getSize();
                    yValue = (screenHeight - getSize()) / 2;
                    moveTo(xValue, yValue);
                    return;
                case 3:
                    if(SessionManager.getInstance().getProvider().isPortrait()) {
                        xValue = (screenWidth - getSize()) / 2+ImmersiveHelper.getRemoteBarHeight();
                    }else{
                        xValue = (screenWidth - getSize()) / 2;
                    }
                    yValue = 0;
                    moveTo(xValue, yValue);
                    return;
                // In portrait, the ball goes on the left edge a seventh of the way down plus 6 dp;
                // in landscape, on the top edge a seventh of the way across.
                default:
                    if(SessionManager.getInstance().getProvider().isPortrait()) {
                        xValue = 0;
                        yValue = (screenHeight - getSize()) / 7+ ResUtils.dpToPx(6.0F);
                    }else{
                        xValue = (screenWidth - getSize()) / 7;
                        yValue = 0;
                    }
                    moveTo(xValue, yValue);
                    return;
            }
        }else{
            moveTo(x, y);
        }
    }

    @Override
    public void moveBy(int offsetX, int offsetY) {
        // Ignore moves that arrive after the view is detached from the window.
        if (!attached) {
            return;
        }
        // The compound assignments add the offset to posX/posY before moveTo clamps them, so
        // repeated moves accumulate from the logical position, not the window position.
        moveTo(posX += offsetX, posY += offsetY);
        // Keeps the touch handler and the base view's direction and rotation in step with the new
        // logical position.
        touchHelper.settleTo(posX, posY);
        direction = touchHelper.edge;
        setRotationProgress(touchHelper.scrollOffset, touchHelper.animFraction);
        // Do not update the view if nothing changed.
        if (lastX == layoutParams.x && lastY == layoutParams.y) {
            return;
        }
        lastX = layoutParams.x;
        lastY = layoutParams.y;

        try {
            // Failures are printed and ignored, so a move never throws.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyAction(Context context, boolean b) {
        if (listener != null) {
            listener.onAction(context, b);
        }
    }

    @Override
    public void setSizeMode(int mode) {
        setIconAlpha(mode);
    }

    @Override
    public void setAnimating(boolean animating) {
        setAlternate(animating);
    }

    @Override
    public void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onRelease() {
        if (listener != null) {
            listener.onRelease();
        }
    }

    @Override
    public void onHide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void notifyPosition(int x, int y) {
        if (listener != null) {
            listener.onPositionChanged(x, y);
        }
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void onPress() {
        if (listener != null) {
            listener.onPress();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Ignored when the ball is neither shown nor has a listener, and when the size is
        // unchanged.
        if (!attached && listener == null) {
            return;
        }
        if (width == screenWidth && height == screenHeight) {
            return;
        }
        // Adopts the new size only when the top task's top activity has the same class as the
        // game's current activity; otherwise the stored size stays.
        ActivityManager am = (ActivityManager) DeviceManager.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        if (rti != null && rti.size() > 0) {
            ComponentName cn = rti.get(0).topActivity;
            if (cn != null) {
                if (cn.getClassName().equals(DeviceManager.getInstance().getActivity().getClass().getName())) {
                    screenWidth = width;
                    screenHeight = height;
                    // Stops the snap now and once more 100 ms later on this thread's looper, so a
                    // snap started within that time is also stopped.
                    touchHelper.stopScroll();
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchHelper.stopScroll();
                        }
                    }, 100);
                }
            }
        }
    }

    public interface FloatBallListener {
        void onAction(Context context, boolean floatViewForHide);

        void onClick();

        void onPress();

        void onHide();

        void onRelease();

        void onPositionChanged(int x, int y);
    }
}
