/*
 * Places a BubbleView directly in the WindowManager beside the floating ball and runs a queue of
 * prompts through it. show measures a prompt ahead of time, then either displays it with a
 * five-second DismissTimer (when the timer is idle) or appends it to pending. onNext, called when
 * the timer ends or a prompt is closed, takes the oldest queued prompt, places it again with the
 * ball coordinates that showAt last saved, and restarts the timer; once the queue is empty the
 * window is removed. showAt picks the screen edge nearest the ball, sets the arrow side and pivot,
 * and computes the window position.
 */
package floatball;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.provider.DeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Manage BubbleView beneath a window.
class BubbleWindow extends BubbleView
        implements ActivityWatcher.SizeListener {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    /**
     * Prompts waiting in arrival order; onNext takes them from index 0.
     */
    private final List<PendingBubble> pending = new ArrayList<>();
    private final DismissTimer timer = new DismissTimer();
    /**
     * Whether addView has been called, which decides between adding and updating the window and
     * guards removeWindow.
     */
    private boolean attached;

    /**
     * Last ball position and size, saved by showAt so onNext can place the next prompt in the same
     * spot.
     */
    private int lastX, lastY, lastSize;
    private int screenWidth, screenHeight;

    BubbleWindow(Context context) {
        // A new Builder supplies a Theme with default dimensions for this context.
        super(context, BubbleView.createBuilder(context).getTheme());
        params = WindowHelper.createLayoutParams(
                context
        );
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = WindowHelper.getScreenSize(
                context
        );
        screenWidth = size.first;
        screenHeight = size.second;
    }

    // Sides: 1 left, 2 right, 3 top, 4 bottom.
    private int getEdge(int posX, int posY, int ballSize) {
        int edge;
        if (posY <= ballSize) {
            edge = 3;
        } else if (posY >= screenHeight - ballSize) {
            edge = 4;
        } else if (posX >= screenWidth - ballSize) {
            edge = 2;
        } else {
            edge = 1;
        }
        return edge;
    }

    /**
     * Does nothing without a prompt. The status bar height is 0 when the remote bar height is 0 or
     * the provider supports excess; otherwise it shifts the popup horizontally.
     */
    void showAt(int ballX, int ballY, int ballSize) {
        if (item == null) {
            return;
        }

        // Compensate for the height of status bar.
        int statusBarHeight =
                ImmersiveHelper.getRemoteBarHeight() == 0 ||
                        SessionManager.getInstance().getProvider().isSupportExcess() ? 0 :
                        ImmersiveHelper.getStatusBarHeight(
                                DeviceManager.getInstance().getActivity()
                        );

        this.lastX = ballX;
        this.lastY = ballY;
        this.lastSize = ballSize;

        int barLength = theme.dimens.width;
        // The edge tells the layout which side holds the arrow.
        int edge = getEdge(ballX, ballY, ballSize + 5);

        // Calculate the position of the popup according to the edge and offset by the pivot.
        if (edge == 1) { // to left
            // Beside the ball, centred on the ball's centre: ballY 800, ballSize 100 and height
            // 200 give y 750. The popup starts at the ball's right edge.
            layout.setScale(0.5f, 0.5f);
            params.x = ballX + ballSize;
            params.y = ballY + ballSize / 2 - measureHeight() / 2;
        } else if (edge == 2) { // to right
            layout.setScale(0.5f, 0.5f);
            // On the right the popup ends at the ball's left edge.
            params.x = ballX - barLength;
            params.y = ballY + ballSize / 2 - measureHeight() / 2;
        } else if (edge == 3) { // to top
            int scaleRegion = theme.dimens.arrowSize;
            int halfBarLength = barLength / 2;
            // When the ball centre is within half a bubble of the left, the popup sits at x 0 and
            // pivotX points the arrow at the ball centre, but never closer than 1.5 arrowSize to
            // the left: bubble 400, ball centre 100 gives pivotX 0.25.
            if (ballX + ballSize / 2 < halfBarLength + statusBarHeight) {
                // Shrink from left to right.
                float length = ballX + ballSize / 2 - statusBarHeight;
                if (length < 3 * scaleRegion / 2f) {
                    layout.setScale(3 * scaleRegion / 2f / barLength, 0f);
                } else {
                    layout.setScale(length * 1f / barLength, 0f);
                }
                params.x = 0;
            } else {
                // Shrink from right to left.
                if (ballX + ballSize / 2 <= screenWidth - halfBarLength) {
                    layout.setScale(0.5f, 0.5f);
                    params.x = ballX + ballSize / 2 - halfBarLength;
                } else {
                    // Near the right edge the popup is pinned there and the pivot counts back from
                    // its right end: screen 1080, centre 1000, bubble 400 gives l 80, scale 0.8,
                    // so the arrow sits at 680 + 320 = 1000.
                    float l = (screenWidth - ballX - ballSize / 2);
                    float scale = 1 - l * 1f / barLength;
                    layout.setScale(scale, scale);
                    params.x = screenWidth - barLength;
                }
            }
            // Below the ball, with the arrow on top.
            params.y = ballY + ballSize;
        } else { // BOTTOM, to bottom
            int scaleRegion = theme.dimens.arrowSize;
            int halfBarLength = barLength / 2;
            if (ballX + ballSize / 2 < halfBarLength + statusBarHeight) {
                float left = ballX + ballSize / 2 - statusBarHeight;
                if (left < 3 * scaleRegion / 2f) {
                    layout.setScale(3 * scaleRegion / 2f / barLength, 0f);
                } else {
                    layout.setScale(left * 1f / barLength, 0f);
                }
                params.x = 0;
            } else {
                if (ballX + ballSize / 2 <= screenWidth - halfBarLength) {
                    layout.setScale(0.5f, 0.5f);
                    params.x = ballX + ballSize / 2 - halfBarLength;
                } else {
                    float right = screenWidth - ballX - ballSize / 2;
                    float scale = 1 - right * 1f / barLength;
                    layout.setScale(scale, scale);
                    params.x = screenWidth - barLength;
                }
            }
            // Above the ball by the bubble's height, with the arrow at the bottom.
            params.y = ballY - measureHeight();
        }
        // The arrow-side margin equals arrowSize, the strip drawArrow uses.
        layout.setSide(edge, theme.dimens.arrowSize);

        // Keep the popup from starting left of the status bar offset.
        if (params.x < statusBarHeight) {
            params.x = statusBarHeight;
        }

        // Calls the `onMeasure` method.
        requestLayout();

        try {
            if (!attached) {
                // Calls the `onAttachedToWindow` method.
                attached = true;
                // The first show adds the view to the window; later calls only update its layout
                // params. Exceptions from the window manager are printed and swallowed.
                windowManager.addView(this, params);
            } else {
                windowManager.updateViewLayout(this, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The prompt is wrapped and measured before it is queued, so queued prompts are ready to draw;
     * layoutLines needs the body text size set on the paint first.
     */
    void show(AssistPopupFactory.Prompt item, AssistPopupFactory.OnActionListener listener) {
        if (item == null) {
            return;
        }

        PendingBubble pendingBubble = new PendingBubble(item, listener);
        {
            setTitlePaint();
            measureExtra(item, theme.dimens);

            setBodyPaint();
            layoutLines(item, paint, theme.dimens);
        }

        // isRunning returns the idle flag, so this branch runs when no countdown is active.
        if (timer.isRunning()) {
            // Nothing is showing: display it right away, otherwise queue it.
            setCallback(pendingBubble.listener);
            this.item = pendingBubble.item;
            timer.startTimer();
        } else {
            pending.add(pendingBubble);
        }
    }

    /**
     * Clears the prompt and queue but keeps the window attached, unlike removeWindow.
     */
    void reset() {
        item = null;
        timer.stopTimer();
        pending.clear();
    }

    /**
     * Clears state even when the view was never attached; the view itself is removed only if it
     * was added.
     */
    void removeWindow() {
        item = null;
        timer.stopTimer();
        pending.clear();
        if (!attached) {
            return;
        }
        attached = false;
        try {
            windowManager.removeViewImmediate(BubbleWindow.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    boolean isCompact() {
        // The bubble is compact when the prompt can't be cancelled or nothing is queued, so the
        // next hint appears only for cancelable prompts with others waiting. item must be
        // non-null.
        return !item.cancelable || !hasPending();
    }

    @Override
    boolean hasPending() {
        return getPendingCount() > 0;
    }

    @Override
    int getPendingCount() {
        // Counts by iterating, which gives the same number as pending.size().
        int count = 0;
        for (PendingBubble item : pending) {
            count++;
        }
        return count;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    void onCloseClick(boolean showingAnim) {
        super.onCloseClick(showingAnim);
        // Closing a cancelable prompt removes every queued prompt that is not cancelable, then
        // moves on to the next remaining prompt.
        if (item.cancelable) {
            Iterator<PendingBubble> iterator = this.pending.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().item.cancelable) {
                    iterator.remove();
                }
            }

        }
        onNext(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    void onNext(boolean delay) {
        super.onNext(delay);
        if (pending.isEmpty()) {
            removeWindow();
            return;
        }

        // First in, first out. showAt runs again because the new prompt's height can differ, and
        // invalidate redraws the new content.
        final PendingBubble pendingBubble = pending.get(0);
        pending.remove(0);
        this.item = pendingBubble.item;
        setCallback(pendingBubble.listener);

        showAt(lastX, lastY, lastSize);
        // Stopping first cancels any countdown still in progress, so the new prompt gets the full
        // five seconds.
        timer.stopTimer();
        timer.startTimer();
        invalidate();
    }

    final class PendingBubble {
        AssistPopupFactory.Prompt item;
        AssistPopupFactory.OnActionListener listener;

        PendingBubble(AssistPopupFactory.Prompt item, AssistPopupFactory.OnActionListener listener) {
            this.item = item;
            this.listener = listener;
        }
    }

    /**
     * A five-second countdown whose one-second ticks do nothing; idle is true whenever it is not
     * counting. When it finishes, the queue moves on.
     */
    private class DismissTimer extends CountDownTimer {
        private boolean idle = true;

        DismissTimer() {
            super(5000, 1000);
        }

        void startTimer() {
            idle = false;
            start();
        }

        void stopTimer() {
            idle = true;
            cancel();
        }

        boolean isRunning() {
            return idle;
        }

        @Override
        public void onTick(long time) {
        }

        @Override
        public void onFinish() {
            idle = true;
            onNext(false);
        }
    }
}
