/*
 * Draws a speech-bubble popup: a white rounded box with a triangular arrow on one side, an
 * optional title, wrapped body lines, a close icon and, while more prompts wait, a "next" hint.
 * The static layoutLines and measureExtra wrap and measure a Prompt ahead of time and store the
 * lines and heights on it; onMeasure and onDraw then only read those values. onDraw moves a shared
 * textY cursor down through title, lines, icon and hint in that order, and each step records the
 * touch rectangle that onTouchEvent tests later. The queue methods throw in this class and do
 * nothing here; BubbleWindow overrides them.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
class BubbleView extends View {
    /**
     * Both hint strings are static, so every instance shares them, and each construction reloads
     * them from resources.
     */
    static private String lookHint;
    static private String nextHint;
    final Theme theme;
    final BubbleLayout layout;
    final Paint paint;
    /**
     * The prompt being shown; while it is null the view measures to zero, draws nothing and
     * ignores touches.
     */
    AssistPopupFactory.Prompt item;
    private AssistPopupFactory.OnActionListener callback;
    /**
     * Vertical text cursor, in pixels from the view top. onDraw resets it, drawTitle and drawLines
     * advance it, and drawNextHint places the hint from it.
     */
    private int textY;
    private final RectF contentRect = new RectF();
    private final Path arrowPath = new Path();

    /**
     * Touch areas that the draw methods fill in, so they hold the geometry of the last draw pass
     * and stay empty until the first one.
     */
    private final Rect closeRect = new Rect();
    private final Rect lookRect = new Rect();
    private final Rect nextRect = new Rect();

    BubbleView(Context context, Theme theme) {
        super(context);

        this.theme = theme;
        layout = new BubbleLayout();

        // One Paint serves every element; each draw step must apply its own setter before
        // measuring text, because measured widths depend on the current text size.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        BubbleView.nextHint = ResUtils.getString(
                ResUtils.stringId("m4399_ope_fab_next")
        );
        BubbleView.lookHint = ResUtils.getString(
                ResUtils.stringId("m4399_ope_fab_click_look")
        );
    }

    static Builder createBuilder(Context context) {
        return new BubbleView.Builder(context);
    }

    /**
     * Highlight colour at body text size, used for the clickable look hint so it lines up with the
     * body text.
     */
    private void applyDefaultPaint() {
        paint.setTextSize(theme.dimens.textSize);
        paint.setColor(theme.colors.highlight);
        paint.setAlpha(255);
    }

    /**
     * Opaque white for the bubble background and arrow; the text size is left as it was.
     */
    private void resetPaint() {
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(0xFF);
    }

    void setBodyPaint() {
        paint.setColor(theme.colors.text);
        // Alpha 128 of 255 draws the body text at about half opacity.
        paint.setAlpha(128);
        paint.setTextSize(theme.dimens.textSize);
    }

    void setTitlePaint() {
        paint.setTextSize(theme.dimens.titleTextSize);
        paint.setColor(theme.colors.highlight);
        paint.setAlpha(255);
    }

    void setHintPaint() {
        paint.setColor(theme.colors.hint);
        // Alpha 66 of 255 makes the next hint fainter than the body text.
        paint.setAlpha(66);
        paint.setTextSize(theme.dimens.textSize);
    }

    private void drawArrow(Canvas canvas) {
        resetPaint();
        // content.
        {
            // Only the margin on the arrow side is non-zero (see setSide), so the box leaves an
            // arrowSize strip free for the arrow to sit in.
            contentRect.set(layout.marginLeft, layout.marginTop,
                    getWidth() - layout.marginRight, getHeight() - layout.marginBottom);
            float round = theme.dimens.arrowSize;
            canvas.drawRoundRect(contentRect, round, round, paint);
        }

        // Pivot fractions times the view size give the arrow position along its edge, for example
        // pivotX 0.5 on a 400 px width gives 200. Left and right arrows use only centerY; top and
        // bottom arrows use only centerX.
        float centerX = layout.pivotX * getWidth();
        float centerY = layout.pivotY * getHeight();
        // arrow: the tip lies on the edge, the base lies arrowSize inside it.
        {
            float x1, y1, x2, y2;
            // Example, right side: width 400, arrowSize 16, arrowWidth 22 gives a tip at (400, cy)
            // and a base from (384, cy-11) to (384, cy+11); the shift by one halves arrowWidth
            // with integer division.
            if (layout.side == 2) { // right
                centerX = getWidth();
                x1 = getWidth() - theme.dimens.arrowSize;
                y1 = centerY - (theme.dimens.arrowWidth >> 1);
                x2 = x1;
                y2 = centerY + (theme.dimens.arrowWidth >> 1);
            } else if (layout.side == 1) { // left
                centerX = 0;
                x1 = 0 + theme.dimens.arrowSize;
                y1 = centerY - (theme.dimens.arrowWidth >> 1);
                x2 = x1;
                y2 = centerY + (theme.dimens.arrowWidth >> 1);
            } else if (layout.side == 3) { // top
                centerY = 0;
                x1 = centerX - (theme.dimens.arrowWidth >> 1);
                y1 = 0 + theme.dimens.arrowSize;
                x2 = centerX + (theme.dimens.arrowWidth >> 1);
                y2 = y1;
            } else { // bottom
                centerY = getHeight();
                x1 = centerX - (theme.dimens.arrowWidth >> 1);
                y1 = getHeight() - theme.dimens.arrowSize;
                x2 = centerX + (theme.dimens.arrowWidth >> 1);
                y2 = y1;
            }

            // The path is a reused field, so the previous frame's triangle must be cleared before
            // the new one is built.
            arrowPath.reset();
            arrowPath.moveTo(centerX, centerY);
            arrowPath.lineTo(x1, y1);
            arrowPath.lineTo(x2, y2);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
        }
    }

    /**
     * measureText depends on the paint's text size, so the caller must set the body paint first,
     * as BubbleWindow.show does. Link prompts get the look hint added to the wrapped lines; other
     * prompts are only wrapped.
     */
    static void layoutLines(AssistPopupFactory.Prompt item, Paint paint, Theme.Dimens dimens) {
        // Two strategies to split.
        item.lines = item.hasLink ?
                appendLookHint(item, paint, dimens.maxLineWidth) :
                splitLines(item, paint, dimens.maxLineWidth);

        // Calculate the text block metrics here.
        int lineCount = item.lines.length;
        // One line height plus a gap. getContentHeight adds this as room for the next hint when
        // the bubble is not compact.
        item.padding = dimens.textSize + dimens.lineGap;
        // Height of the text block, for example 3 lines at textSize 24 with lineGap 16 gives 72 +
        // 32 = 104.
        item.lineSpacing = dimens.textSize * lineCount + dimens.lineGap * (lineCount - 1);
    }

    static void measureExtra(AssistPopupFactory.Prompt item, Theme.Dimens dimens) {
        // Title block height is titleGap plus titleTextSize, or 0 with no title; it is stored in
        // the Prompt's textSize field, which getContentHeight adds.
        item.textSize = !StringUtils.isNotEmpty(item.title) ? 0 : dimens.titleGap + dimens.titleTextSize;
    }

    private boolean contains(Rect rect, float x, float y) {
        // Strict comparisons, so points exactly on the border miss, and an empty Rect never
        // matches.
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * The hint joins the last line when the joined text is narrower than maxWidth; otherwise it
     * becomes an extra line of its own.
     */
    private static String[] appendLookHint(AssistPopupFactory.Prompt item, Paint paint, int maxWidth) {
        String[] splitLines = splitLines(item, paint, maxWidth);

        // Empty content gives no lines, so no hint is added either.
        if (splitLines.length == 0) {
            // Nothing to append.
            return splitLines;
        }

        String last = splitLines[splitLines.length - 1];
        if (paint.measureText(last + lookHint) < maxWidth) {
            splitLines[splitLines.length - 1] = last + lookHint;
        } else {
            String[] new_lines = new String[splitLines.length + 1];
            System.arraycopy(splitLines, 0, new_lines, 0, splitLines.length);
            new_lines[splitLines.length] = lookHint;
            splitLines = new_lines;
        }
        return splitLines;
    }

    /**
     * Greedy split that can break at any character: for each start, end shrinks from the full
     * length until the slice fits, the slice is kept, and the search restarts from that point.
     * Example with "abcdef" and room for 4 chars: [0,6) and [0,5) are too wide, [0,4) gives
     * "abcd"; the next pass tries [4,6) and gives "ef".
     */
    private static String[] splitLines(AssistPopupFactory.Prompt item, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        int end = item.content.length();

        for (; start < end; --end) {
            if (paint.measureText(item.content, start, end) > maxWidth) {
                continue;
            }
            lines.add(item.content.substring(start, end));
            start = end;
            // Set one past the length because the loop's --end runs before the next check, so that
            // check starts at the full remaining text.
            end = item.content.length() + 1;
        }

        String[] lineArray = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            lineArray[i] = lines.get(i);
        }
        lines.clear();

        return lineArray;
    }

    /**
     * Compact means no next hint and no room kept for it; the subclass decides when that holds.
     */
    boolean isCompact() {
        throw null;
    }

    private float getContentHeight() {
        // A compact bubble is the lines plus the title block; otherwise one more line plus gap
        // (padding) is added for the next hint.
        return isCompact() ?
                item.lineSpacing + item.textSize :
                item.lineSpacing + item.textSize + item.padding;
    }

    boolean hasPending() {
        throw null;
    }

    int getPendingCount() {
        throw null;
    }

    /**
     * The close icon is an iconSize square set one iconSize in from the right and top margins:
     * with width 400, iconSize 16 and zero margins it covers x 368..384 and y 16..32. Bounds are
     * reset on every draw because the margins change with the arrow side.
     */
    private void drawIcon(Canvas canvas) {
        int startX = getWidth() - theme.dimens.iconSize * 2 - layout.marginRight;
        int startY = theme.dimens.iconSize + layout.marginTop;
        int endX = getWidth() - theme.dimens.iconSize - layout.marginRight;
        int endY = theme.dimens.iconSize * 2 + layout.marginTop;
        theme.icon.image.setBounds(startX, startY, endX, endY);

        // The hit area grows by touchPadding on each side, so the small icon is easier to tap.
        closeRect.set(startX - theme.dimens.touchPadding, startY - theme.dimens.touchPadding,
                endX + theme.dimens.touchPadding, endY + theme.dimens.touchPadding);
        theme.icon.image.draw(canvas);
    }

    /**
     * Drawn only when not compact. The hint is right-aligned using the width of the unformatted
     * nextHint template, and its text comes from formatting that template with the pending count.
     */
    private void drawNextHint(Canvas canvas) {
        if (!isCompact()) {
            final String hint = String.format(nextHint, getPendingCount());
            setHintPaint();

            int startX = (int) (getWidth() - layout.marginRight -
                    theme.dimens.hintMargin - paint.measureText(BubbleView.nextHint));
            int startY = textY + theme.dimens.textSize;

            // When the view is exactly minHeight, the baseline is pinned padding above the bottom
            // edge instead of following the text cursor.
            startY = getHeight() == theme.dimens.minHeight ? getHeight() - theme.dimens.padding : startY;
            canvas.drawText(hint, startX, startY, paint);

            int endX = (int) (startX + paint.measureText(hint));
            // The tap area runs from the text cursor above the hint down to touchPadding below its
            // baseline.
            nextRect.set(startX - theme.dimens.touchPadding, textY,
                    endX + theme.dimens.touchPadding, startY + theme.dimens.touchPadding);
        }
    }

    private void notifyClick() {
        // Does nothing when no listener has been set.
        if (callback != null) {
            callback.onConfirmed();
        }
    }

    /**
     * Empty hook; BubbleWindow overrides it to move to the next queued prompt.
     */
    void onNext(boolean delay) {

    }

    /**
     * Empty hook; BubbleWindow overrides it to drop queued prompts and advance.
     */
    void onCloseClick(boolean delay) {
    }

    /**
     * drawText takes a baseline, so the cursor moves by the title size before drawing and by
     * titleGap after; the total matches the title block height from measureExtra.
     */
    private void drawTitle(Canvas canvas) {
        if (!StringUtils.isNotEmpty(item.title)) {
            return;
        }
        setTitlePaint();
        textY += theme.dimens.titleTextSize;
        canvas.drawText(item.title, theme.dimens.padding + layout.marginLeft, textY, paint);
        textY += theme.dimens.titleGap;
    }

    private void drawLines(Canvas canvas) {
        if (!StringUtils.isNotEmpty(item.title)) {
            // With no title the cursor starts lower: padding 32 plus marginTop 16 gives 48, then
            // 72. textY is an int, so the product is truncated.
            textY *= 1.5;
        }
        setBodyPaint();
        // Every line except the last is drawn here; the last is handled below because it may carry
        // the look hint.
        for (int i = 0; i < item.lines.length - 1; ++i) {
            String line = item.lines[i];
            textY += theme.dimens.textSize;
            canvas.drawText(line, theme.dimens.padding + layout.marginLeft, textY, paint);
            textY += theme.dimens.lineGap;
        }

        // An empty array skips the loop above and ends here with nothing drawn.
        if (item.lines.length == 0) {
            return;
        }

        String lastLine = item.lines[item.lines.length - 1];
        int lastLineY = textY + theme.dimens.textSize;
        if (item.hasLink) {
            // The last four characters of the stored last line are dropped; the look hint is then
            // drawn separately in the highlight colour, right after the remaining prefix.
            lastLine = lastLine.substring(0, lastLine.length() - 4);

            // Measured with the body paint still active, so the offset matches the prefix as it is
            // drawn.
            float prefixWidth = paint.measureText(lastLine);
            applyDefaultPaint();
            canvas.drawText(BubbleView.lookHint, theme.dimens.padding + prefixWidth + layout.marginLeft,
                    lastLineY, paint);

            int startX = (int) (theme.dimens.padding + prefixWidth + layout.marginLeft);
            int endX = (int) (startX + paint.measureText(BubbleView.lookHint));
            // The look tap area spans from the cursor above the last line down to touchPadding
            // below its baseline.
            lookRect.set(startX - theme.dimens.touchPadding, textY,
                    endX + theme.dimens.touchPadding, lastLineY + theme.dimens.touchPadding);
        }

        // applyDefaultPaint changed colour and alpha, so the body paint must be restored before
        // the prefix is drawn.
        setBodyPaint();
        canvas.drawText(lastLine, theme.dimens.padding + layout.marginLeft, lastLineY, paint);
        // Leaves the cursor below the last line so drawNextHint can place the hint beneath it.
        textY = lastLineY + theme.dimens.lineGap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null) {
            return;
        }

        drawArrow(canvas);

        // Text starts padding below the top margin, which is non-zero only when the arrow is on
        // top.
        textY = theme.dimens.padding + layout.marginTop;

        drawTitle(canvas);

        // Must follow drawTitle and come before drawNextHint, since both read the textY it moves.
        drawLines(canvas);

        drawIcon(canvas);

        drawNextHint(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width spec's mode is reused for both sizes and heightMeasureSpec is not read; the
        // width is the fixed theme width and the height comes from measureHeight.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (item == null) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, mode),
                    MeasureSpec.makeMeasureSpec(0, mode));
        } else {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(theme.dimens.width, mode),
                    MeasureSpec.makeMeasureSpec(measureHeight(), mode));
        }
    }

    /**
     * The height is the content plus padding above and below. Below minHeight, a bubble without a
     * title gets one more padding, and a bubble with a title is raised to minHeight. Example:
     * padding 32, content 60 gives 124; with minHeight 170 that becomes 156 without a title or 170
     * with one.
     */
    int measureHeight() {
        if (item == null) {
            return 0;
        }
        float contentHeight = getContentHeight();
        int measuredHeight = (int) (contentHeight + theme.dimens.padding * 2);
        if (measuredHeight < theme.dimens.minHeight) {
            if (!StringUtils.isNotEmpty(item.title)) {
                measuredHeight += theme.dimens.padding;
            } else {
                measuredHeight = theme.dimens.minHeight;
            }
        }
        // The arrow takes extra height on the top and bottom sides.
        if (layout.side == 4 || layout.side == 3) {
            // A top or bottom arrow takes a vertical strip of arrowSize; left and right arrows fit
            // inside the fixed width.
            measuredHeight += theme.dimens.arrowSize;
        }

        return measuredHeight;
    }

    /**
     * Only ACTION_DOWN is tested, against the rectangles from the last draw, in the order close,
     * look, then next. Every event returns true while a prompt is set, so the view receives the
     * whole gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (item == null) {
            return false;
        }

        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            final float eventX = event.getX();
            final float eventY = event.getY();
            if (contains(closeRect, eventX, eventY)) {
                onCloseClick(true);
            } else if (item.hasLink && contains(lookRect, eventX, eventY)) {
                notifyClick();
            } else if (hasPending()) {
                if (contains(nextRect, eventX, eventY)) {
                    onNext(true);
                }
            }
        }
        return true;
    }

    void setCallback(AssistPopupFactory.OnActionListener callback) {
        this.callback = callback;
    }

    /**
     * Arrow placement, which BubbleWindow.showAt sets: the side holding the arrow, the pivot
     * fractions that locate it along that side, and margins that reserve its strip.
     */
    static class BubbleLayout {
        int side;
        float pivotX;
        float pivotY;
        int marginLeft;
        int marginTop;
        int marginRight;
        int marginBottom;

        /**
         * The fractions run from 0 to 1 of the view width and height; drawArrow reads only the one
         * along the arrow's edge.
         */
        void setScale(float scaleX, float scaleY) {
            this.pivotX = scaleX;
            this.pivotY = scaleY;
        }

        // Sides: 1 left, 2 right, 3 top, 4 bottom.
        void setSide(int side, int margin) {
            // Any side other than 1, 3 or 4 is treated as right. All four margins are cleared
            // first so that only the arrow side keeps one.
            this.side = side;

            marginRight = 0;
            marginLeft = 0;
            marginTop = 0;
            marginBottom = 0;
            if (side == 1) {
                marginLeft = margin;
            } else if (side == 3) {
                marginTop = margin;
            } else if (side == 4) {
                marginBottom = margin;
            } else {
                marginRight = margin;
            }
        }
    }

    /**
     * Pixel sizes, colours and the close icon shared by the drawing code; Builder fills them with
     * defaults.
     */
    static class Theme {
        static class Dimens {
            // normal margin.
            int padding;
            int titleGap;
            int lineGap;
            int iconSize;
            int hintMargin;
            int titleTextSize;
            int textSize;

            int arrowSize;
            int arrowWidth;
            int maxLineWidth;
            int touchPadding; // Touch response area.
            int width, minHeight;
        }

        static class Colors {
            int highlight, text, hint;
        }

        static class Icon {
            Drawable image;
        }

        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final Icon icon = new Icon();
    }

    /**
     * Creates a Theme filled with density-scaled defaults; createBuilder is the only way to get
     * one.
     */
    static class Builder {
        private final Theme theme;
        private final Context context;

        private Builder(Context context) {
            this.context = context;
            this.theme = new Theme();
            applyDefaults();
        }

        private void applyDefaults() {
            // Pixel size of 1 dp and of 1 sp on this display; each dimension below is a multiple,
            // truncated to int. At density 2, padding is 32 px.
            final float densityDpi = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            final float densitySp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            theme.dimens.padding = (int) (16 * densityDpi);
            theme.dimens.titleGap = (int) (10 * densitySp);
            // Chained assignment: lineGap and iconSize both get 8 dp.
            theme.dimens.lineGap = theme.dimens.iconSize = (int) (8 * densityDpi);
            theme.dimens.hintMargin = (int) (22 * densityDpi);
            theme.dimens.titleTextSize = (int) (14 * densitySp);
            theme.dimens.textSize = (int) (12 * densitySp);

            theme.dimens.arrowSize = theme.dimens.iconSize;
            // The arrow base is √2 times its height, for example arrowSize 16 gives arrowWidth 22.
            theme.dimens.arrowWidth = (int) (theme.dimens.arrowSize * 1.4142135f);

            theme.dimens.minHeight = (int) (85 * densityDpi);
            theme.dimens.width = (int) (200 * densityDpi);
            // Text width leaves padding on both sides plus one icon column, for example 400 - 64 -
            // 16 = 320 px at density 2.
            theme.dimens.maxLineWidth = theme.dimens.width - theme.dimens.padding * 2 - theme.dimens.iconSize;
            theme.dimens.touchPadding = (int) (10 * densityDpi);

            theme.colors.highlight = Color.parseColor("#ff9515");
            theme.colors.text = Color.BLACK;
            theme.colors.hint = Color.BLACK;

            theme.icon.image = ResUtils.getDrawable(
                    ResUtils.drawableId("m4399_ope_ball_pop_delete")
            );
        }

        Theme getTheme() {
            return theme;
        }
    }
}
