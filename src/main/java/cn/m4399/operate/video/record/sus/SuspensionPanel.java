/*
 * Puts the record control in its own window through WindowManager and moves it by changing the
 * layout params' x and y. attach and detach form a pair: attach adds the window once and starts
 * the timer or the spin, and detach stops both and removes the window, tolerating a window that is
 * already gone. A touch becomes a drag once it passes the touch slop; if it never does, it is a
 * tap that handleTap turns into a result for the listener's onAction.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ScreenRecordParams;
import result.Result;

/**
 * The record control as a floating window over the game: it can be dragged, and a tap is turned
 * into the listener's action (1 menu or exit, 2 save a clip, 3 stop, 4 resume). While attached it
 * runs the timer, or in clip mode the spinning clip button.
 */
@SuppressLint("ViewConstructor")
class SuspensionPanel extends SuspensionView {
    interface Listener {
        void onHideTip();

        void onAction(int what, String data);
    }

    private final boolean clipVideo;
    /**
     * Owned here and reused for every addView and updateViewLayout call; x and y hold the window's
     * place.
     */
    private final WindowManager.LayoutParams params;
    private final int touchSlop;
    private Listener listener;
    private boolean added;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    SuspensionPanel(Context context, ViewState viewState, boolean clipVideo) {
        super(context, viewState, clipVideo);
        this.clipVideo = clipVideo;
        params = ScreenRecordParams.createRecorderParams();
        // The starting place is 16 dp across and 120 dp down.
        params.x = ResUtils.dp2px(16);
        params.y = ResUtils.dp2px(120);
        // The distance in pixels a finger may move before the touch counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isAdded() {
        return added;
    }

    private WindowManager windowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    void attach() {
        // WindowManager throws when the same view is added twice, so a second attach does nothing.
        if (added) {
            return;
        }
        windowManager().addView(this, params);
        added = true;
        if (clipVideo) {
            startRotation();
        } else {
            startTimer();
        }
    }

    void detach() {
        // The timer and the spin are stopped even when the window is not attached.
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (added) {
            added = false;
            try {
                windowManager().removeView(this);
            } catch (Exception ignored) {
                // The window went with its activity.
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window moves under the finger, and
                // view-local ones would shift with it.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                if (listener != null) {
                    listener.onHideTip();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // Once dragging has started it stays a drag until the next down, even if the
                // finger comes back near where it started.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    // Only an attached window can be laid out again.
                    if (added) {
                        windowManager().updateViewLayout(this, params);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // handleTap gets the x within the view; the result's code and message become
                    // onAction's what and data.
                    handleTap((int) event.getX(), new ResultCallback5<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (listener != null) {
                                listener.onAction(result.getCode(), result.getMessage());
                            }
                        }
                    });
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
