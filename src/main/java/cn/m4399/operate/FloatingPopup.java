package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.provider.DeviceManager;

/**
 * A floating bubble over the current activity: a content view, with an action and a close button
 * under it when set, shown at the top of the screen. One bubble shows at a time; a bubble shown
 * while another is up waits in PendingTaskQueue until that one closes.
 */
public class FloatingPopup {
    /**
     * Used only when setAutoDismiss(true) is set and neither show nor setButton gives a time above
     * 0.
     */
    private static final long AUTO_DISMISS_MILLIS = 5000L;
    /**
     * Shared by every instance: the bubble last shown. Its dismiss listener clears it and then
     * shows the next queued bubble.
     */
    private static FloatingPopup current;

    /**
     * Main-looper handler, so the reveal and close timers run on the UI thread.
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View content;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int offsetY;
    /**
     * -1 keeps PopupWindow's own animation; any other value is passed to setAnimationStyle.
     */
    private int animation = -1;
    private long fadeMillis;
    private boolean outsideDismiss;
    private boolean autoDismiss;
    private String finalText;
    private long finalMillis;
    private String buttonText;
    private long buttonMillis;
    private CharSequence actionText;
    private View.OnClickListener actionListener;
    private long pendingMillis;
    private boolean destroyed;
    private PopupWindow window;

    public static FloatingPopup create() {
        return new FloatingPopup();
    }

    public FloatingPopup setContentView(View view) {
        content = view;
        return this;
    }

    /**
     * The view the bubble shows, as setContentView.
     */
    public FloatingPopup setAnchor(View view) {
        return setContentView(view);
    }

    public FloatingPopup setWidth(int width) {
        this.width = width;
        return this;
    }

    public FloatingPopup setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public FloatingPopup setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * A window animation style for showing and closing.
     */
    public FloatingPopup setAnimation(int style) {
        animation = style;
        return this;
    }

    /**
     * How long the content takes to fade in.
     */
    public FloatingPopup setDuration(long millis) {
        fadeMillis = millis;
        return this;
    }

    /**
     * A touch outside the bubble closes it.
     */
    public FloatingPopup setOutsideDismiss(boolean dismiss) {
        outsideDismiss = dismiss;
        return this;
    }

    /**
     * The bubble closes by itself after a few seconds when no other time is given.
     */
    public FloatingPopup setAutoDismiss(boolean dismiss) {
        autoDismiss = dismiss;
        return this;
    }

    /**
     * After millis, the text shows under the content; nothing for a time of 0 or less.
     */
    public FloatingPopup setCountdown(String text, long millis) {
        finalText = text;
        finalMillis = millis;
        return this;
    }

    /**
     * A close button with the text; with millis above 0 the bubble closes by itself after that.
     */
    public FloatingPopup setButton(String text, long millis) {
        buttonText = text;
        buttonMillis = millis;
        return this;
    }

    /**
     * An action button; set before show.
     */
    public FloatingPopup setAction(CharSequence text, View.OnClickListener listener) {
        actionText = text;
        actionListener = listener;
        return this;
    }

    /**
     * Shows the bubble, closing it after millis when above 0. Nothing shows without a content view
     * or a live activity, or after destroy.
     */
    public void show(long millis) {
        if (destroyed || content == null) {
            return;
        }
        // Queues only while another bubble is really on screen. A current bubble that is no longer
        // showing does not block. pendingMillis keeps this call's time for the later show.
        if (current != null && current != this && current.isShowing()) {
            pendingMillis = millis;
            PendingTaskQueue.getInstance().add(this);
            return;
        }
        Activity activity = DeviceManager.getInstance().getActivity();
        if (!SystemChecks.isAlive(activity)) {
            return;
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A view has at most one parent, so the content is detached first. This lets the same
        // content be shown again without addView throwing.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        root.addView(content);
        // The countdown line always starts hidden, even with text, so the timer only has to make
        // it visible.
        final TextView finalLine = addText(root, finalText, null);
        finalLine.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        // addText hides the action and close buttons when their text is empty.
        addText(buttons, actionText, actionListener);
        addText(buttons, buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        window = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (animation != -1) {
            window.setAnimationStyle(animation);
        }
        window.setOutsideTouchable(outsideDismiss);
        // ACTION_OUTSIDE only arrives while the window is outside-touchable. Returning true
        // consumes it.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (outsideDismiss && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs however the bubble closed (timer, button, outside touch or the system), so
                // no timer fires on a closed bubble.
                handler.removeCallbacksAndMessages(null);
                // Only the current bubble hands over to the queue; the next bubble gets back the
                // time it was first shown with.
                if (current == FloatingPopup.this) {
                    current = null;
                    FloatingPopup next = PendingTaskQueue.getInstance().poll();
                    if (next != null) {
                        next.show(next.pendingMillis);
                    }
                }
            }
        });
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, offsetY);
        // Set only after the window is shown, so a bubble that returned early never blocks others.
        current = this;

        // The content starts fully transparent and fades to opaque over fadeMillis.
        if (fadeMillis > 0) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(fadeMillis).start();
        }
        // The line is revealed only when both a time above 0 and a non-empty text are set.
        if (finalMillis > 0 && !TextUtils.isEmpty(finalText)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalLine.setVisibility(View.VISIBLE);
                }
            }, finalMillis);
        }
        // Order of precedence: show's millis, then the button's, then 5000 ms with autoDismiss,
        // else 0 and it stays until closed. Example: show(0) with setButton("OK", 3000) closes
        // after 3000 ms.
        long closeMillis = millis > 0 ? millis : buttonMillis > 0 ? buttonMillis : autoDismiss ? AUTO_DISMISS_MILLIS : 0;
        if (closeMillis > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, closeMillis);
        }
    }

    /**
     * White text, padded 8dp by 4dp, hidden when the text is empty; the view is added to parent
     * and returned.
     */
    private static TextView addText(LinearLayout parent, CharSequence text, View.OnClickListener listener) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(ResUtils.dpToPx(8), ResUtils.dpToPx(4), ResUtils.dpToPx(8), ResUtils.dpToPx(4));
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void dismiss() {
        // Timers are cancelled even when the bubble is not showing.
        handler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            window.dismiss();
        }
    }

    /**
     * Closes the bubble for good: it does not show again.
     */
    public void destroy() {
        // Set before dismiss, so a queued show of this bubble returns early instead of appearing.
        destroyed = true;
        dismiss();
    }
}
