/*
 * Draws and edits a trim selection over a video strip. setPath fills the frame bitmaps on a worker
 * thread, and setRange fixes the range in ms and resets the selection. Touches become start, end
 * and progress values through toPosition, and onDraw maps them back to pixels with toX. Both
 * mappings share left() and trackWidth(), so drawing and dragging agree on where a position lies.
 * Callers read the result with getStart, getEnd and the isStartMoved and isEndMoved checks.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;

/**
 * The editor's trim bar: frames of the video as its background, a start and an end thumb that
 * mark the part to keep, and the playback position as a line. Positions are in ms within the
 * range; the thumbs stay at least the range's minimum length apart. Dragging a thumb moves the
 * playback position to it and tells the listener so.
 */
public class VideoEditSeekBarView extends View {
    public interface OnChangedListener {
        /**
         * A thumb was moved to the position; with updateMainThumb the playback position moved
         * there too.
         */
        void onChanged(int position, boolean updateMainThumb);
    }

    private static final int FRAME_COUNT = 8;
    private static final int NONE = 0, START = 1, END = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbWidth = ResUtils.dp2px(12);
    /**
     * Filled by the worker thread in setPath; a slot stays null when its frame could not be read,
     * and onDraw skips it.
     */
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    private OnChangedListener listener;
    private int min, max, minLength;
    private int start, end, progress;
    /**
     * The thumb the current gesture drags; NONE when the touch started away from both.
     */
    private int dragged = NONE;

    public VideoEditSeekBarView(Context context) {
        super(context);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /** Reads the frames of the video, away from the main thread. */
    public void setPath(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // With no duration read, the value is 0, so every frame is taken at time 0.
                    long duration = TextUtils.isEmpty(text) ? 0 : Long.parseLong(text);
                    // Example: an 8000 ms video gives i = 0 at 8000 × 1000 × 1 / 16 = 500000 µs
                    // and i = 7 at 7500000 µs; the × 1000 turns ms into µs.
                    for (int i = 0; i < FRAME_COUNT; i++) {
                        // The middle of each of the equal parts, in µs.
                        frames[i] = retriever.getFrameAtTime(duration * 1000 * (2 * i + 1) / (2 * FRAME_COUNT));
                    }
                    // postInvalidate, not invalidate, because this runs off the main thread.
                    postInvalidate();
                } catch (Exception e) {
                    Logger.errorFormat("Could not read frames of %s: %s", path, e);
                } finally {
                    try {
                        // Released in finally so the retriever is freed on failure too; a failure
                        // of the release itself is ignored.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    /** The whole range selected, the playback position at its start. */
    public void setRange(int min, int max, int minLength) {
        this.min = min;
        this.max = Math.max(min, max);
        // minLength is cut to the range's length so that start + minLength ≤ end holds from the
        // start. Example: 0, 10000, 15000 leaves minLength at 10000, so neither thumb can move.
        this.minLength = Math.min(minLength, this.max - min);
        start = progress = min;
        end = this.max;
        invalidate();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to the whole range, not to start..end.
        this.progress = Math.max(min, Math.min(max, progress));
        invalidate();
    }

    public boolean isStartMoved() {
        return start != min;
    }

    public boolean isEndMoved() {
        return end != max;
    }

    private float left() {
        // The track starts one thumb width in from the padding, since the start thumb is drawn
        // left of its position.
        return getPaddingLeft() + thumbWidth;
    }

    private float trackWidth() {
        // At least 1, so divisions by it stay finite before layout, when the width is still 0.
        return Math.max(1, getWidth() - getPaddingRight() - thumbWidth - left());
    }

    private float toX(int position) {
        // Example: left 36 px, track 300 px, range 0..10000: position 2500 gives 36 + 2500 × 300 /
        // 10000 = 111. An empty range puts every position at the left.
        return max == min ? left() : left() + (position - min) * trackWidth() / (max - min);
    }

    private int toPosition(float x) {
        // The inverse of toX, with the fraction held to 0..1, so a finger past either end gives
        // min or max.
        float fraction = Math.max(0, Math.min(1, (x - left()) / trackWidth()));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses 56 dp only when the parent leaves the height unspecified; otherwise
        // it takes the given size.
        int height = getDefaultSize(ResUtils.dp2px(56), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float left = left(), right = left + trackWidth();
        float frameWidth = (right - left) / FRAME_COUNT;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = frames[i];
            if (frame != null) {
                canvas.drawBitmap(frame, null, new RectF(left + i * frameWidth, top,
                        left + (i + 1) * frameWidth, bottom), null);
            }
        }
        float startX = toX(start), endX = toX(end);
        // The parts that are cut off are dimmed.
        paint.setColor(0x99000000);
        canvas.drawRect(left, top, startX, bottom, paint);
        canvas.drawRect(endX, top, right, bottom, paint);
        // The kept part is framed, with a thumb on each side.
        paint.setColor(0xFF27C089);
        canvas.drawRect(startX - thumbWidth, top, startX, bottom, paint);
        canvas.drawRect(endX, top, endX + thumbWidth, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ResUtils.dp2px(2));
        canvas.drawRect(new Rect((int) startX, (int) top, (int) endX, (int) bottom), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The playback line is 2 dp wide, centred on progress.
        float x = toX(progress);
        canvas.drawRect(x - ResUtils.dp2px(1), top, x + ResUtils.dp2px(1), bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With an empty range there is nothing to drag, so the gesture is declined.
        if (max == min) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb within a thumb's reach of its edge is taken.
                float toStart = Math.abs(x - (toX(start) - thumbWidth / 2f));
                // Both distances are measured to a thumb's centre: the start thumb lies left of
                // startX, the end thumb right of endX.
                float toEnd = Math.abs(x - (toX(end) + thumbWidth / 2f));
                float reach = thumbWidth * 2;
                // Example: with a thumbWidth of 36 px, reach is 72; a touch 80 px from both
                // centres drags nothing, and a tie goes to START.
                dragged = Math.min(toStart, toEnd) > reach ? NONE : toStart <= toEnd ? START : END;
                if (dragged != NONE && getParent() != null) {
                    // Keeps a scrolling parent from taking the drag over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false on a miss lets the parent handle the gesture.
                return dragged != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragged == START) {
                    // The finger is on the thumb's centre, so half a thumb is added to reach its
                    // inner edge; start stays within min..end - minLength.
                    start = Math.max(min, Math.min(toPosition(x + thumbWidth / 2f), end - minLength));
                    moved(start);
                } else if (dragged == END) {
                    // The mirror of the start case: end stays within start + minLength..max.
                    end = Math.min(max, Math.max(toPosition(x - thumbWidth / 2f), start + minLength));
                    moved(end);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moved(int position) {
        // The playback position follows the moved thumb, so the listener is always told true.
        progress = position;
        invalidate();
        if (listener != null) {
            listener.onChanged(position, true);
        }
    }
}
