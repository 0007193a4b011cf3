/*
 * Builds a vertical column of a prompt and a frame that stacks the picture, a transparent overlay
 * for the tap marks, a centred loading spinner and the refresh button in the top end corner. Taps
 * on the overlay are stored as points scaled into the 544 x 306 space, and the overlay draws them
 * back scaled to its current size. The accepting flag decides whether a tap counts: setCaptcha
 * turns it on, hideLoading turns it on while fewer than three taps are held, and showLoading,
 * showLoadFailed and the third tap (with a listener set) turn it off. reset, showVerifyFailed and
 * showSuccess only clear or recolour the marks; setCaptcha does not clear old taps, so that is
 * left to reset.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The click-point captcha: a prompt, and the picture in which the user taps the characters it
 * names, in order. Each tap is marked with its number; the third completes the answer, reported in
 * the picture's own 544 x 306 coordinates (see ClickCaptchaPresenter). The refresh control in the
 * picture's corner asks for a new picture; it waits until that picture has come (onRefreshed)
 * before it can be used again.
 */
public class ClickVerifyLayout extends LinearLayout {
    public interface Listener {
        void onPointsSelected(List<Pair<Integer, Integer>> clickPoints);

        void onRefresh(boolean click);
    }

    private static final int POINTS = 3;
    private static final int WIDTH = 544;
    private static final int HEIGHT = 306;

    private final TextView prompt;
    private final ImageView picture;
    private final Marks marks;
    private final LoadingView loading;
    private final ImageView refresh;
    /**
     * Taps in order, in 544 x 306 units; Marks.onDraw numbers them by their index, and only reset
     * clears them.
     */
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();
    private Listener listener;
    /**
     * Whether a tap on the overlay is recorded; false until setCaptcha.
     */
    private boolean accepting;

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        prompt = new TextView(context);
        // Layout sizes -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(prompt, new LayoutParams(-1, -2));
        FrameLayout frame = new FrameLayout(context);
        picture = new ImageView(context);
        // FIT_XY stretches the bitmap to fill the frame exactly, so overlay coordinates map
        // linearly onto picture coordinates, which mark and Marks rely on.
        picture.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        marks = new Marks(context);
        // Added after the picture so it draws over it and receives the taps.
        frame.addView(marks, new FrameLayout.LayoutParams(-1, -1));
        loading = new LoadingView(context, null);
        loading.setImageResource(android.R.drawable.ic_popup_sync);
        frame.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        refresh = new ImageView(context);
        refresh.setImageResource(android.R.drawable.ic_menu_rotate);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Disabled before the request so further clicks are ignored; onRefreshed or
                    // showLoadFailed enable it again.
                    refresh.setEnabled(false);
                    listener.onRefresh(true);
                }
            }
        });
        frame.addView(refresh, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        addView(frame, new LayoutParams(-1, -2));
        marks.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release counts as a tap; the zero-width check keeps the scaling in mark
                // from dividing by zero.
                if (event.getAction() == MotionEvent.ACTION_UP && accepting && v.getWidth() > 0) {
                    mark(event.getX(), event.getY(), v.getWidth(), v.getHeight());
                }
                // Returning true for every event, ACTION_DOWN included, is what lets the later
                // ACTION_UP reach this listener.
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The picture keeps the captcha's 544:306 shape at the width it gets.
        View frame = getChildAt(1);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 1080 gives 1080 * 306 / 544 = 607 after integer division. The height
        // is set before super.onMeasure so the frame is measured with it.
        frame.getLayoutParams().height = width * HEIGHT / WIDTH;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void mark(float x, float y, int width, int height) {
        // Example: on a 360 x 202 overlay a tap at (180, 101) is stored as (round(180 * 544 /
        // 360), round(101 * 306 / 202)) = (272, 153).
        points.add(new Pair<>(Math.round(x * WIDTH / width), Math.round(y * HEIGHT / height)));
        marks.invalidate();
        // The listener gets a copy, so a later reset does not empty the list it holds, and
        // clearing accepting stops a fourth tap.
        if (points.size() == POINTS && listener != null) {
            accepting = false;
            listener.onPointsSelected(new ArrayList<>(points));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loading.setVisibility(VISIBLE);
        loading.start();
        accepting = false;
    }

    public void hideLoading() {
        loading.stop();
        loading.setVisibility(GONE);
        // Taps resume after loading only while the answer is unfinished, so a complete answer is
        // not extended.
        accepting = points.size() < POINTS;
    }

    /**
     * No taps marked.
     */
    public void reset() {
        points.clear();
        // The same blue as the Marks default.
        marks.color = Color.rgb(0, 144, 255);
        marks.invalidate();
    }

    public void setCaptcha(Bitmap image, String text) {
        picture.setImageBitmap(BitmapUtils.roundCorners(image, 8));
        prompt.setText(text);
        accepting = true;
    }

    public void showVerifyFailed() {
        marks.color = Color.RED;
        marks.invalidate();
    }

    public void showSuccess() {
        marks.color = Color.rgb(0, 200, 0);
        marks.invalidate();
    }

    public void onRefreshed() {
        refresh.setEnabled(true);
    }

    /**
     * No picture: only the refresh control can be used.
     */
    public void showLoadFailed() {
        picture.setImageDrawable(null);
        accepting = false;
        refresh.setEnabled(true);
    }

    /** Draws the numbered marks of the taps so far. */
    private class Marks extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = Color.rgb(0, 144, 255);

        Marks(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is 12 dp and doubles as the text size; at density 3 that is 36 px, and
            // the digit's baseline sits 12 px below the centre so it looks vertically centred.
            float radius = getResources().getDisplayMetrics().density * 12;
            paint.setTextSize(radius);
            for (int i = 0; i < points.size(); i++) {
                // Scales stored points back: x 272 on a 360-wide overlay is drawn at 272 * 360 /
                // 544 = 180.
                float x = points.get(i).first * getWidth() / (float) WIDTH;
                float y = points.get(i).second * getHeight() / (float) HEIGHT;
                paint.setColor(color);
                canvas.drawCircle(x, y, radius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(String.valueOf(i + 1), x, y + radius / 3, paint);
            }
        }
    }
}
