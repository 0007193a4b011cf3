/*
 * Animates the floating ball to a screen edge and then tucks it half out of view.
 * snapToNearestEdge picks an edge and starts a Scroller. run is posted to the host for each frame:
 * it reads the scroller, moves the host by the change since the last frame, and reposts itself
 * until the scroller finishes. The pendingHide flag links the two phases: after a snap ends, run
 * schedules hideToEdge three seconds later and calls onHidden, and hideToEdge clears the flag so
 * that the end of the hide only restores the host's animating state.
 */
package floatball;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

class EdgeSnapper implements Runnable {
    private final Scroller scroller;
    private final FloatBallHost view;
    private final SnapCallback callback;
    /**
     * Scroller position at the previous frame; run moves the host by the difference, so both must
     * restart at 0 with every new scroll.
     */
    private int lastScrollX;
    private int lastScrollY;

    private boolean snapping;
    // 1-left, 2-right, 3-top, 4-bottom;
    private int edge = 1;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideToEdge();
        }
    };
    /**
     * True from each startScroll until hideToEdge clears it; run uses it to tell a finished snap,
     * which schedules the hide, from a finished hide.
     */
    private boolean pendingHide;

    EdgeSnapper(FloatBallHost view, SnapCallback callback) {
        this.callback = callback;
        // The interpolator eases each scroll in and out; durations come from computeDuration, or
        // are fixed at 100 ms for the hide.
        this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    private int computeDuration(int distance) {
        final float scrollSpeed = 800f;
        final int duration = 250;
        final int minDuration = 100;

        // Duration scales at 250 ms per 800 px, with a floor of 100 ms: a 400 px move gives 0.5 ×
        // 250 = 125 ms, a 200 px move gives 62, which rises to 100 ms, and a 1600 px move gives
        // 500 ms.
        float ratio = Math.abs(distance) * 1f / scrollSpeed;

        return Math.max((int) (duration * ratio), minDuration);
    }

    private void hideToEdge() {
        int mainShrinkWidth = 178;
        view.setSizeMode(mainShrinkWidth);
        // Half the ball size, so each case below slides the ball half past its current edge in 100
        // ms; an edge value outside 1 to 4 starts no scroll.
        int size = view.getSize() / 2;
        int mEndPosition;
        switch (edge) {
            case 1:
                mEndPosition = -size;
                startScroll(mEndPosition, 0, 100);
                break;
            case 2:
                mEndPosition = size;
                startScroll(mEndPosition, 0, 100);
                break;
            case 3:
                mEndPosition = -size;
                startScroll(0, mEndPosition, 100);
                break;
            case 4:
                mEndPosition = size;
                startScroll(0, mEndPosition, 100);
                break;
        }
        // Must come after startScroll, which sets the flag again, so that run treats the end of
        // this hide as final instead of scheduling another hide.
        pendingHide = false;
    }

    private void startScroll(int dx, int dy, int duration) {
        if (!snapping) {
            snapping = true;
        }
        // Stop the old animation.
        stopScroll();
        // The scroll starts from (0,0) because only the deltas matter: run adds each frame's
        // change to the host's current position. stopScroll above also removes any pending hide,
        // so a new scroll cancels a scheduled one.
        scroller.startScroll(0, 0, dx, dy, duration);
        view.post(EdgeSnapper.this);

        lastScrollX = 0;
        lastScrollY = 0;
        pendingHide = true;
    }

    private void scheduleHide() {
        stopScroll();
        // stopScroll first removes any earlier hide callback, so only one is queued; three seconds
        // after the snap ends, the ball slides half out of view unless something removes the
        // callback first.
        view.postDelayed(hideRunnable, 3 * 1000);
    }

    // Snap the ball to the nearest edge.
    void snapToNearestEdge() {
        // Turned back on by run only when the later hide finishes.
        view.setAnimating(false);
        // Half the ball size; 2 * ballSize below is the full size, used as the right and bottom
        // limit.
        int ballSize = view.getSize() / 2;
        int posX = view.getPosX();
        int posY = view.getPosY();
        int xRange = view.getScreenWidth();
        int yRange = view.getScreenHeight();

        int mEndPosition;

        int dx = 0;
        int dy = 0;
        // Snap to top or bottom edge near the screen's ends, else to left or right edge;
        if(posY+ballSize < yRange/6){
            int duration = 0;
            // Top band: the ball's centre lies in the top sixth of the screen, e.g. above 1920 / 6
            // = 320 px on a 1920 px screen; the ball ends flush with the top.
            edge = 3;
            // The x offset only pulls the ball back inside [0, width − size]; e.g. with width
            // 1080, size 100 and posX 1020, dx = 980 − 1020 = −40.
            if (posX < 0) {
                dx = -posX;
            } else if (posX > xRange - 2 * ballSize) {
                dx = xRange - 2 * ballSize - posX;
            }
            dy = -posY;
            duration = computeDuration(posY);
            startScroll(dx, dy, duration);
            return;
        }else if(posY+ballSize > 5*yRange/6){
            int duration = 0;
            // Bottom band: the centre lies beyond five sixths of the height (1600 px of 1920); the
            // ball ends flush with the bottom, at the height minus its size.
            edge = 4;
            if (posX < 0) {
                dx = -posX;
            } else if (posX > xRange - 2 * ballSize) {
                dx = xRange - 2 * ballSize - posX;
            }
            dy = yRange - 2 * ballSize - posY;
            duration = computeDuration(yRange - posY);
            startScroll(dx, dy, duration);
            return;
        }
        // Left or right is chosen from the ball's left coordinate, not its centre: on a 1080 px
        // screen, posX 500 snaps left with dx = −500 over computeDuration(500) = 156 ms.
        if (posX < xRange / 2) {
            edge = 1;
            mEndPosition = -posX;
            startScroll(mEndPosition, 0, computeDuration(posX));
        } else {
            edge = 2;
            mEndPosition = xRange - 2 * ballSize - posX;
            startScroll(mEndPosition, 0, computeDuration(xRange - posX));
        }
    }
    void stopScroll() {
        view.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    void cancel() {
        stopScroll();
        view.removeCallbacks(hideRunnable);
        // Unlike stopScroll, this also clears the snapping flag that startScroll sets.
        snapping = false;
    }

    @Override
    public void run() {
        // computeScrollOffset returns false once the scroller finishes or is force-finished, which
        // ends the loop.
        if (scroller.computeScrollOffset()) {
            final int newX = scroller.getCurrX();
            final int newY = scroller.getCurrY();
            // dx or dy of animation;
            int dX = newX - lastScrollX;
            int dY = newY - lastScrollY;
            view.moveBy(dX, dY);
            // Reposting continues the frame loop; stopScroll removes this callback to end it
            // early.
            view.post(this);

            lastScrollX = newX;
            lastScrollY = newY;
        } else {
            view.removeCallbacks(this);
            // At the end of a snap, schedule the hide and notify; at the end of a hide,
            // pendingHide is false, so only the animating state is restored below.
            if (pendingHide) {
                scheduleHide();
                callback.onHidden();
            }
            view.onPress();
            if(!pendingHide){
                view.setAnimating(true);
            }
        }
    }


    interface SnapCallback {
        void onHidden();
    }
}
