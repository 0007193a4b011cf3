/*
 * Shows a bottom-of-screen overlay window that acts as the drop target while the ball is dragged.
 * The view is added to the WindowManager on the first show through updateLayout, later shown or
 * hidden by changing its visibility and window alpha, and taken out again with removeView.
 * updateHover tests a point derived from the ball's position against the strip's rectangle and
 * redraws only when the result flips, and isInCloseArea returns that result. Screen size changes
 * move an attached window to the new bottom edge. onDraw picks the normal or hover icon, label and
 * colour from the same flag.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.ResUtils;

@SuppressLint("ViewConstructor")
class CloseAreaView extends View {
    /**
     * One LayoutParams object is mutated by updateLayout, show and hide and then pushed to the
     * window manager each time.
     */
    private final WindowManager.LayoutParams layoutParams;

    // Style and dimensions
    private final CloseAreaStyle style = new CloseAreaStyle();

    // The drawing tools
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF rect = new RectF();

    private final WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;

    private boolean attached;
    private boolean visible;
    private boolean inCloseArea;
    /**
     * Lets the first hide run even though visible starts false, so the initial gone and
     * transparent state is applied once.
     */
    private boolean firstLayout;

    CloseAreaView(Context context) {
        super(context);
        initStyle();

        firstLayout = true;
        layoutParams = WindowHelper.createLayoutParams(context);
        // The overlay only displays; touches pass through to the windows beneath it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = WindowHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.labelSize);
    }

    // Update the position of the close area
    private void updateLayout(boolean isResize) {
        // A plain call on an attached view does nothing, so repositioning happens only on the
        // first attach or on a resize.
        if (!isResize && attached) {
            return;
        }

        layoutParams.x = 0;
        // Places the window's top so the strip ends offset pixels above the bottom. At density 3,
        // size is 180 and offset 69, so with a screen height of 2340, y is 2091.
        layoutParams.y = screenHeight - style.dimens.size - style.dimens.offset;

        // The first call adds the window. Any later call updates the existing window's layout
        // instead.
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // To initialize the corresponding style information
    private void initStyle() {
        // 1dp
        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        // 1sp
        float scaledSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1f, getResources().getDisplayMetrics());

        style.colors.background = Color.WHITE;
        style.colors.accent = ResUtils.getColor(ResUtils.colorId("m4399_color_primary"));

        // density is pixels per dp. At 3.0 the strip is 180 px tall and the hit box is 840 px
        // wide.
        style.dimens.size = (int) (60 * density);
        style.dimens.width = (int) (280 * density);
        style.dimens.offset = (int) (23 * density);
        style.dimens.labelSize = (int) (14 * scaledSize);
        style.dimens.margin = (int) (30 * density);

        style.texts.normalText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content"));
        style.texts.hoverText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content_in"));
        style.texts.normalIcon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish"));
        style.texts.hoverIcon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish_in"));
    }

    // Show off close border when dragging the bubble
    void show() {
        // When not yet attached, this call only adds the window, and the visible flag and alpha
        // are set on a later call. When already visible, updateLayout returns at once because the
        // view is attached.
        if (!attached || visible) {
            updateLayout(false);
            return;
        }

        visible = true;
        setVisibility(VISIBLE);
        layoutParams.alpha = 1f;

        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void hide() {
        // Repeated hides are skipped, except for the very first call, which firstLayout lets
        // through.
        if (!visible && !firstLayout) {
            return;
        }

        firstLayout = false;
        visible = false;
        setVisibility(GONE);
        layoutParams.alpha = 0f;

        try {
            // The window layout is updated only after the view has been added to the window
            // manager.
            if (attached) {
                windowManager.updateViewLayout(this, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Judge whether to drag to the close area
    void updateHover(int left, int top) {
        // Shifts the ball's top-left corner inward by margin (90 px at density 3) so the test uses
        // a point inside the ball.
        int leftOuter = left + style.dimens.margin;
        int topOuter = top + style.dimens.margin;

        // The bounds are strict. With a screen width of 1080 and a width of 840, x must lie in
        // (120, 960). Before the view is laid out, getHeight() is 0, which makes the vertical
        // range empty.
        boolean inCloseArea = leftOuter > ((screenWidth - style.dimens.width) / 2)
                && leftOuter < ((screenWidth + style.dimens.width) / 2)
                && topOuter > (screenHeight - getHeight() - style.dimens.offset)
                && topOuter < (screenHeight - style.dimens.offset);

        // Redrawing only on a change keeps continuous drag updates from invalidating every frame.
        if (inCloseArea != this.inCloseArea) {
            this.inCloseArea = inCloseArea;
            invalidate();
        }
    }

    // Remove
    void removeView() {
        if (!attached) {
            return;
        }

        // The flag is cleared first, so a later show adds the window again from scratch.
        attached = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Process screen size changes
    void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;

        // An attached area is moved to the new bottom position right away.
        if (attached) {
            updateLayout(true);
        }
    }

    // Check whether the bubble is in the closed area
    boolean isInCloseArea() {
        return inCloseArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 1. Draw the background with transparency
        paint.setColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_fab_gc_black")));
        // 179 of 255 gives the background about 70% opacity.
        paint.setAlpha(179);

        // The corner radius is one eighth of the strip height, for example 180 >> 3 = 22.
        float radius = style.dimens.size >> 3;
        float W = style.dimens.width;
        // The rounded rectangle is centred horizontally, is W wide and fills the full height.
        rect.set((getWidth() - W) / 2, 0, (getWidth() + W) / 2, getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        // 2. Draw icon and label
        paint.setAlpha(255);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int centerYOfCircle = getHeight() / 2;
        int offset = style.dimens.labelSize;
        // ascent is negative. With ascent -40 and descent 10, the baseline is the centre plus 15,
        // which centres the text vertically.
        int baseline = (int) (centerYOfCircle - (metrics.descent + metrics.ascent) / 2);

        Drawable icon = inCloseArea ? style.texts.hoverIcon : style.texts.normalIcon;
        String label = inCloseArea ? style.texts.hoverText : style.texts.normalText;
        int color = inCloseArea ? style.colors.accent : style.colors.background;
        paint.setColor(color);

        // draw label
        canvas.drawText(label, ((getWidth() + offset) >> 1), baseline, paint);

        // paint the icon in close area
        int outer = (int) paint.measureText(label);
        // The icon is 20dp wide, ends at the unshifted text's left edge and is 20dp tall, centred
        // on the middle line.
        int left = getWidth() / 2 - outer / 2;
        icon.setBounds(left - ResUtils.dpToPx(20), centerYOfCircle - ResUtils.dpToPx(10),
                left, centerYOfCircle + ResUtils.dpToPx(10));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is forced to the screen width and the height to the strip size, both using the
        // incoming width mode.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(screenWidth, mode),
                MeasureSpec.makeMeasureSpec(style.dimens.size, mode));
    }

    /**
     * Groups colours, pixel dimensions, and label and icon resources. initStyle fills all of them
     * once in the constructor.
     */
    private static class CloseAreaStyle {
        final CloseAreaColors colors = new CloseAreaColors();
        final CloseAreaDimens dimens = new CloseAreaDimens();
        final CloseAreaTexts texts = new CloseAreaTexts();

        class CloseAreaColors {
            int background;
            int accent;
        }

        class CloseAreaDimens {
            int size;
            int width;
            int labelSize;
            int offset;
            int margin;
        }

        class CloseAreaTexts {
            String normalText;
            String hoverText;
            Drawable normalIcon;
            Drawable hoverIcon;
        }
    }
}
