/*
 * Interprets touches on the floating ball: single taps, long presses and drags that move it, with
 * edge snapping handed to an EdgeSnapper. onTouch records the down point, feeds the
 * GestureDetector, then moves the ball by the raw per-event delta once the finger passes touch
 * slop, or, on release, notifies the host and snaps. settleTo sorts a resting position into an
 * edge and works out how far the ball sticks past it. onHidden, the snapper's callback, fires the
 * host click after a release.
 */
package floatball;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.DeviceManager;

class TouchHandler implements EdgeSnapper.SnapCallback {
    private final EdgeSnapper scroller;
    private final GestureDetector detector;
    /**
     * Raw screen coordinates of ACTION_DOWN; lastRawX/Y hold the previous move so each move
     * applies only its own delta.
     */
    int downX, downY;
    private int lastRawX, lastRawY;
    /**
     * Static, so each construction overwrites it for all instances.
     */
    private static int touchSlop;
    /**
     * Set by a single tap and cleared on each ACTION_DOWN; while true, the rest of the gesture is
     * ignored.
     */
    private boolean tapped;
    private final FloatBallHost view;
    /**
     * Set from outside. While true, moves don't move the ball, and once past slop the snap runs
     * and the host is notified.
     */
    private boolean dragging;
    /**
     * Set on ACTION_UP and used up by the next onHidden callback.
     */
    private boolean needsRefresh;

    // Sides: 1 left, 2 right, 3 top, 4 bottom.
    int edge = 1;
    /**
     * Set by settleTo: how far the ball sits past its edge, as a fraction of its radius and as an
     * offset in degrees-like units.
     */
    float animFraction;
    int scrollOffset;

    TouchHandler(FloatBallHost ball) {
        view = ball;

        scroller = new EdgeSnapper(ball, this);
        touchSlop = ViewConfiguration.get(ball.getContext()).getScaledTouchSlop();

        detector = new GestureDetector(ball.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                ball.onHide();
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // A long press releases the ball and snaps it to an edge.
                ball.onRelease();
                stopScroll();
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });
    }

    /**
     * Tested in the order top, bottom, left, right; if none match, edge keeps its old value and
     * both outputs stay 0. Top: radius 50 and top -25 give offset -90 and fraction 0.5. Left
     * counts only above 5/6 of the screen height. Right: screen 1080, size 100, left 1005 gives
     * overhang 25, offset -45 and fraction 0.5. Bottom sets only the fraction.
     */
    void settleTo(int left, int top) {
        int ballSize = view.getSize();
        float ballRadius = ballSize >> 1;
        scrollOffset = 0;
        animFraction = 0;
        if (top <= 0) { // To the vertical of the top.
            edge = 3;
            animFraction = Math.abs((scrollOffset = (int) (180f * top / ballRadius)) / 180f);
        } else if (top >= view.getScreenHeight() - ballSize) {
            // To the vertical of the bottom.
            edge = 4;
            animFraction = ((top - view.getScreenHeight() + ballSize) / ballRadius);
        } else if (left <= 0 && top < view.getScreenHeight() * 5 / 6) {
            // to the left
            edge = 1;
            animFraction = Math.abs((scrollOffset = (int) (90f * (-left) / ballRadius)) / 90f);
        } else if (left >= view.getScreenWidth() - ballSize) {
            // to the right
            edge = 2;
            scrollOffset = (int) (-90f * (left - view.getScreenWidth() + ballSize) / ballRadius);
            animFraction = ((left - view.getScreenWidth() + ballSize) / ballRadius);
        }
    }

    void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void onHidden() {
        // The host click fires only when the network switch says the ball is shown; the flag is
        // cleared either way.
        if (needsRefresh) {
            if (DeviceManager.getInstance().getNetworkSwitch().isBallShown()) {
                view.onClick();
            }
            needsRefresh = false;
        }
    }

    boolean onTouch(MotionEvent event) {

        // A new touch stops any snap or animation so the ball follows the finger from where it is.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            scroller.stopScroll();
            view.setAnimating(false);
            downX = lastRawX = (int) event.getRawX();
            downY = lastRawY = (int) event.getRawY();

            tapped = false;
            view.setSizeMode(0xFF);
        }

        // The detector runs first so a tap on this event sets tapped before it is checked.
        detector.onTouchEvent(event);
        if (tapped) { // Ignore other operations if it has been tapped.
            return true;
        }

        if (dragging) {
            if (Math.max(Math.abs(event.getRawX() - downX),
                    Math.abs(event.getRawY() - downY)) > touchSlop) {

                stopScroll();
                view.notifyAction(view.getContext(), true);
            }
            return true;
        }

        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            int offsetX = rawX - lastRawX;
            // The local int dragging shadows the field of the same name, so the branch above is
            // unaffected.
            int offsetY = rawY - lastRawY, dragging = 0;
            lastRawX = rawX;
            lastRawY = rawY;

            // Slop is measured from the down point, so small jitter doesn't move the ball; the
            // per-event delta moved before crossing slop is not applied. Example: slop 8, moves to
            // 5 then 12 px away move the ball only 7 px.
            if (Math.max(Math.abs(rawX - downX), Math.abs(rawY - downY)) > touchSlop) {
                dragging = 1;
            }
            // The bounds test uses the position before this move, allowing up to half a ball size
            // past each screen edge.
            if (dragging != 0 && !isOutOfBounds()) {
                view.moveBy(offsetX, offsetY);

                int posX = view.getPosX();
                int posY = view.getPosY();
                view.notifyPosition(posX, posY);
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            needsRefresh = true;
            view.notifyAction(view.getContext(), false);

            stopScroll();
        }
        return true;
    }

    /**
     * Despite its name, this starts a snap to the nearest edge; startScroll cancels one.
     */
    void stopScroll() {
        scroller.snapToNearestEdge();

    }

    void startScroll() {
        scroller.cancel();
    }

    private boolean isOutOfBounds() {
        int x = view.getPosX(), y = view.getPosY();
        int margins = view.getSize() / 2;
        return x < -margins || x > view.getScreenWidth() + margins ||
                y < -margins || y > view.getScreenHeight() + margins;
    }
}
