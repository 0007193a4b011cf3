/*
 * Draws the floating recorder capsule by hand, in one of two modes. In normal mode a background
 * ticker counts seconds into a timer label. A tap stops recording and reports the duration, and at
 * 900 seconds the view stops itself through SuspensionManager action 5. In clip mode an icon
 * rotates, and a tap captures a clip and plays three animations in sequence: a progress ring, a
 * slide and an expanding save label. The final value of that sequence clears finished and stops
 * the rotation. handleTap turns taps into numbered Results for the caller, and build creates the
 * ViewState that the returned SuspensionPanel shares.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordManager;
import result.Result;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class SuspensionView extends View {
    /**
     * One Paint is reused by every draw step, and each step sets its own style, colour and size
     * before drawing.
     */
    private final Paint paint;

    private final boolean clipMode;

    /**
     * Counted up by the ticker, and also used for the duration reported in stopRecording.
     */
    private int elapsedSeconds = 0;
    /**
     * The ticker runs off the UI thread, which is why its task calls postInvalidate rather than
     * invalidate.
     */
    ScheduledExecutorService ticker;

    private ViewState state;

    private float scale;
    private float rotation;
    private float lastRotation;
    private float expand;

    private int progress;

    ObjectAnimator rotateAnimator;

    /**
     * finished switches drawing to the saved state and narrows the measured width. locked drops
     * taps while the clip animation runs.
     */
    private boolean finished;
    private boolean locked;

    SuspensionView(Context context, ViewState viewState, boolean clipVideo) {
        super(context);

        clipMode = clipVideo;

        state = viewState;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    /**
     * A finished frame draws the ring, the slide rect and the save label in that order, and each
     * one skips itself while its animated value is at rest. An unfinished frame draws the rotating
     * icon instead.
     */
    private void drawFrame(Canvas canvas) {
        if (finished) {
            drawProgressRing(canvas);
            drawScaleRect(canvas);
            drawSaveText(canvas);
        } else {
            drawIcon(canvas);
        }
    }

    private void drawSaveText(Canvas canvas) {
        // 0 comes before the expand phase and -1 is its end value, so the label shows only while
        // expanding.
        if (expand == 0 || expand == -1) {
            return;
        }
        // Once expand runs, scale has reached its end value menuBounds.bottom. Zeroing it stops
        // drawScaleRect from drawing over the label.
        if (scale == state.metrics.menuBounds.bottom) {
            scale = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(ResUtils.colorId("m4399_color_primary")));
            // The rounded rect grows by expand on every side, so at the peak (expand equal to
            // padding) it reaches the view's edges.
            canvas.drawRoundRect(
                    state.metrics.padding - expand,
                    state.metrics.padding - expand,
                    state.metrics.width + expand,
                    state.metrics.height + expand, state.metrics.cornerRadius,
                    state.metrics.cornerRadius, paint
            );
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(state.metrics.textSize + expand);
        paint.getFontMetrics(state.draw.fontMetrics);
        // ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down and centres the text vertically on the given y.
        float vOffset = (state.draw.fontMetrics.descent + state.draw.fontMetrics.ascent) / 2;
        String save = ResUtils.getString(ResUtils.stringId("m4399_record_suspension_dialog_anim_save"));
        // Shifting the sum right by one halves it to find the centre. For example, a height of
        // 36dp plus padding of 4dp gives 20dp.
        canvas.drawText(
                save,
                (state.metrics.width + state.metrics.padding) >> 1,
                ((state.metrics.height + state.metrics.padding) >> 1) - vOffset,
                paint
        );
    }

    private void drawProgressRing(Canvas canvas) {
        // 0 is the start value and 101 the end value of the progress animator, so the ring
        // disappears once the animator finishes.
        if (progress == 0 || progress == 101) {
            return;
        }
        // Draw the background ring with progress
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ResUtils.dp2px(2f));

        paint.setColor(getResources().getColor(ResUtils.colorId("m4399_color_primary")));
        // ringBounds spans 36dp to 68dp horizontally, which gives a 16dp radius.
        int radius = (int) ((state.metrics.ringBounds.right - state.metrics.ringBounds.left) / 2);
        canvas.drawCircle(
                state.metrics.ringBounds.left + radius,
                (state.metrics.height + state.metrics.padding) >> 1, radius, paint
        );

        // Draw the progress arc
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(ResUtils.colorId("m4399_ope_color_ffffff")));
        // The arc starts at 90 degrees and sweeps progress times 3.6 degrees; for example,
        // progress 50 sweeps 180 degrees.
        canvas.drawArc(state.metrics.ringBounds, 90, progress * 360f / 100, false, paint);

        // Draw progress text
        int progress = 100 * this.progress / 100;
        String text = String.valueOf(progress) + "%";

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(9f * state.metrics.textScale);
        paint.getFontMetrics(state.draw.fontMetrics);
        float textOffset = (state.draw.fontMetrics.descent + state.draw.fontMetrics.ascent) / 2;
        canvas.drawText(
                text,
                state.metrics.ringBounds.left + radius,
                state.metrics.ringBounds.top + radius - textOffset, paint
        );
    }

    private void drawIcon(Canvas canvas) {
        // The bitmap is rotated about the pivot built from centerX, then translated into
        // stopBounds.
        state.draw.matrix.setRotate(
                rotation,
                state.metrics.centerX,
                state.metrics.centerX
        );
        state.draw.matrix.postTranslate(
                state.metrics.stopBounds.left,
                state.metrics.stopBounds.top
        );
        canvas.drawBitmap(state.draw.iconBitmap, state.draw.matrix, null);
    }

    private void drawScaleRect(Canvas canvas) {
        // scale is zero before the slide phase and again after drawSaveText resets it.
        if (scale == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtils.colorId("m4399_color_primary")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the left edge moves, shifted left by scale; the other three edges stay on
            // ringBounds.
            canvas.drawRoundRect(
                    state.metrics.ringBounds.left - scale,
                    state.metrics.ringBounds.top,
                    state.metrics.ringBounds.right,
                    state.metrics.ringBounds.bottom, state.metrics.cornerRadius,
                    state.metrics.cornerRadius, paint
            );
        }
    }

    private void startAnimations() {
        // Three 1000ms animators run one after another: progress goes from 0 to 101, then scale
        // from 0 to menuBounds.bottom, then expand from 0 up to padding and down to -1. The final
        // -1 makes setExpand end the clip animation.
        ObjectAnimator progress = ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(500 * 2);
        ObjectAnimator scale = ObjectAnimator.ofFloat(this, "scale", 0, state.metrics.menuBounds.bottom).setDuration(500 * 2);
        ObjectAnimator expand = ObjectAnimator.ofFloat(this, "expand", 0, state.metrics.padding, -1).setDuration(500 * 2);
        state.draw.animators.playSequentially(progress, scale, expand);

        state.draw.animators.start();
    }

    private void stopRecording() {
        finished = true;
        // finished narrows the width chosen in onMeasure, so a new layout pass is required.
        requestLayout();

        if (ticker != null) {
            // shutdownNow stops further ticks; without it, elapsedSeconds would keep counting
            // after the stop.
            ticker.shutdownNow();
            ticker = null;
        }

        JSONObject params = new JSONObject();
        try {
            // The duration is reported in milliseconds, so 30 elapsed seconds are reported as
            // 30000.
            long videoTime = elapsedSeconds * 1000L;
            params.put("duration", videoTime);
            ClickEventReporter.report(76, String.valueOf(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleTap(
            int x, final ResultCallback5<Void> callback
    ) {
        // locked is set after a clip capture and cleared by startRotation, so taps made during the
        // animation are dropped.
        if (locked) {
            return;
        }
        RecordManager controller = RecordManager.getInstance();
        // This branch handles a tap on the left half, for example x below 34dp when the width is
        // 68dp. Result 1 carries whether clip mode is on.
        if ((finished || clipMode) && x < (state.metrics.width / 2)) {
            callback.onResult(new Result<>(1, true, String.valueOf(clipMode)));
            if (clipMode) {
                rotateAnimator.cancel();
            }
            return;
        }
        if (clipMode) {
            // Just ignore this when it is finished
            if (!finished && controller.getState() == 4) {
                String screenPath = controller.store.getPath(false);
                callback.onResult(new Result<>(2, true, screenPath));
                finished = true;
                locked = true;
                startAnimations();
            }
            return;
        }
        Result<Void> result;
        // In normal mode, a tap in state 4 stops the timer and returns 3 with the current timer
        // text. In any other state it returns 4 with empty data.
        if (controller.getState() == 4) {
            stopRecording();
            result = new Result<>(3, true, this.state.draw.text);
        } else {
            result = new Result<>(4, true, "");
        }
        callback.onResult(result);
    }

    public SuspensionPanel build() {
        Context context = DeviceManager.getInstance().getActivity();
        // This replaces the state passed to the constructor, and every metric is filled in here,
        // so build must run before any drawing.
        state = new ViewState();
        // The number of pixels per sp, so the 12sp label and the 9sp ring text follow the user's
        // font scale.
        state.metrics.textScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        state.metrics.textSize = 12f * state.metrics.textScale;
        paint.setTextSize(state.metrics.textSize);

        state.metrics.width = ResUtils.dp2px(74);
        state.metrics.height = ResUtils.dp2px(36);
        state.metrics.cornerRadius = ResUtils.dp2px(24);
        state.metrics.iconSize = ResUtils.dp2px(28);
        state.metrics.padding = ResUtils.dp2px(4);

        state.metrics.menuBounds = new Rect(
                ResUtils.dp2px(10),
                ResUtils.dp2px(8),
                ResUtils.dp2px(34),
                ResUtils.dp2px(32)
        );

        state.metrics.stopBounds = new Rect(
                ResUtils.dp2px(40),
                ResUtils.dp2px(8),
                ResUtils.dp2px(64),
                ResUtils.dp2px(32)
        );

        state.metrics.ringBounds = new RectF(new Rect(
                ResUtils.dp2px(36),
                ResUtils.dp2px(4),
                ResUtils.dp2px(68),
                ResUtils.dp2px(36)
        ));

        state.draw.icons = new Drawable[]{
                ResUtils.getDrawable(ResUtils.drawableId("m4399_record_sus_edit_run")),
                ResUtils.getDrawable(ResUtils.drawableId("m4399_record_sus_edit_stop")),
                ResUtils.getDrawable(ResUtils.drawableId("m4399_record_sus_menu_more")),
        };
        // icons[0] gets its bounds in onDraw; the other two icons have fixed bounds set here.
        state.draw.icons[1].setBounds(state.metrics.stopBounds);
        state.draw.icons[2].setBounds(state.metrics.menuBounds);

        state.draw.iconBitmap = BitmapFactory.decodeResource(
                getResources(),
                ResUtils.drawableId("m4399_record_sus_edit")
        );

        // Half the bitmap width, which drawIcon uses for the rotation pivot.
        state.metrics.centerX = state.draw.iconBitmap.getWidth() / 2;

        return new SuspensionPanel(context, state, clipMode);
    }

    /**
     * Goes back to the timer display starting from zero. startTimer shuts down any earlier ticker
     * first.
     */
    public void reset() {
        finished = false;
        elapsedSeconds = 0;
        requestLayout();
        startTimer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int index = 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtils.colorId("m4399_ope_record_rect_bg")));
        // The float overload of drawRoundRect needs API 21, so devices below that get no
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(
                    state.metrics.padding, state.metrics.padding,
                    state.metrics.width, state.metrics.height,
                    state.metrics.cornerRadius, state.metrics.cornerRadius,
                    paint);
        }
        // Clip mode draws the menu icon and then the clip frame, never the timer.
        if (clipMode) {
            state.draw.icons[2].draw(canvas);
            drawFrame(canvas);
            return;
        }

        if (finished) {
            state.draw.icons[2].draw(canvas);
            // Finished normal mode shows the menu icon plus icons[1], which is positioned at
            // stopBounds.
            index = 1;
        } else {
            paint.getFontMetrics(state.draw.fontMetrics);
            paint.setColor(Color.WHITE);
            paint.setTextSize(state.metrics.textSize);
            float vOffset = (state.draw.fontMetrics.descent + state.draw.fontMetrics.ascent) / 2;
            if (elapsedSeconds == 1) {
                invalidate();// To draw timer
            }
            canvas.drawText(
                    state.draw.text,
                    ResUtils.dp2px(26),
                    ((state.metrics.height + state.metrics.padding) >> 1) - vOffset,
                    paint
            );
            // The run icon sits at the right edge and is centred vertically within the padded
            // height.
            state.draw.icons[0].setBounds(
                    state.metrics.width - state.metrics.iconSize,
                    ((state.metrics.height - state.metrics.iconSize) / 2) + state.metrics.padding,
                    state.metrics.width - state.metrics.padding,
                    (state.metrics.height + state.metrics.iconSize) / 2);
        }
        state.draw.icons[index].draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A finished or clip-mode capsule is 68dp wide and a timer capsule 74dp; padding is then
        // added, for example 74dp plus 4dp.
        if (finished || clipMode) {
            state.metrics.width = ResUtils.dp2px(68);
        } else {
            state.metrics.width = ResUtils.dp2px(74);
        }
        setMeasuredDimension(
                state.metrics.width + state.metrics.padding,
                state.metrics.height + state.metrics.padding
        );
    }

    public void startRotation() {
        locked = false;
        // One full turn every 2000ms, at linear speed, repeating until cancelled.
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotate", 0, 360).setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    public void startTimer() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The text is formatted before the counter is incremented, so the first tick,
                // which runs with no delay, shows zero.
                state.draw.text = RecordManager.getInstance().store.formatTime(elapsedSeconds * 1000L);
                if (!finished) {
                    postInvalidate();
                }
                // On the tick that formats 900 seconds (fifteen minutes), action 5 and
                // stopRecording are handed to RecordManager.postDelayed.
                if (elapsedSeconds == 15 * 60) {
                    RecordManager.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SuspensionManager.getInstance().onAction(5, "");
                            stopRecording();
                        }
                    }, 0);
                }
                elapsedSeconds += 1;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Keep
    public void setExpand(float expand) {
        this.expand = expand;
        // -1 marks the end of the clip animation, so the view returns to the icon and the rotation
        // stops.
        if (expand == -1) {
            finished = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Keep
    public void setRotate(float rotation) {
        this.rotation = rotation;
        // A redraw happens only when the angle is 0, when the last drawn angle is at or below 0 or
        // at or above 335, or when the angle has moved more than 20 degrees past the last drawn
        // one. For example, with a last drawn angle of 100, an angle of 115 is ignored but 121 is
        // redrawn.
        if (rotation == 0 || lastRotation <= 0
                || lastRotation >= 335 || lastRotation + 20 < rotation) {
            this.lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    static class ViewState {
        /**
         * Both objects are handed to SuspensionPanel by build, so the panel and this view read the
         * same metrics and draw state.
         */
        final Metrics metrics = new Metrics();
        final DrawState draw = new DrawState();

        static class DrawState {
            AnimatorSet animators;
            Matrix matrix;
            Drawable[] icons;
            Bitmap iconBitmap;
            Paint.FontMetrics fontMetrics;
            String text;

            DrawState() {
                animators = new AnimatorSet();
                fontMetrics = new Paint.FontMetrics();
                matrix = new Matrix();
            }
        }

        static class Metrics {
            float textScale;
            float textSize;
            int width;
            int height;
            int iconSize;
            int cornerRadius;
            int centerX;
            int padding;

            Rect menuBounds;
            Rect stopBounds;
            RectF ringBounds;
        }
    }
}
