/*
 * Clips its children to rounded top corners. The constructor reads the orientation once. In
 * portrait it uses a 12dp radius on top-left and top-right, and in landscape a 4dp radius on
 * top-right only. On API 21 and up, onDraw installs an outline provider and clips to the outline.
 * Older versions clip the canvas with a path built from cornerRadii and the size recorded by
 * onMeasure. setClipDisabled skips both paths.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;

/**
 * 圆角 LayoutView
 */
public class CornerLinearLayout extends LinearLayout {
    /**
     * Eight values, an x/y radius pair per corner in the order top-left, top-right, bottom-right,
     * bottom-left, as Path.addRoundRect expects.
     */
    private final float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * True in portrait, where both top corners are rounded; false in landscape, where only
     * top-right is.
     */
    private final boolean flatTop;
    private final int cornerRadius;
    private int viewWidth;
    private int viewHeight;
    private boolean clipDisabled;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        flatTop = SessionManager.getInstance().getProvider().isPortrait();

        // Converted from dp to pixels and truncated; for example 12dp at density 2.0 gives 24px.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                flatTop ? 12 : 4, ResUtils.getResources().getDisplayMetrics());
        // Portrait yields radii (r, r, 0, 0); landscape yields (0, r, 0, 0).
        setCornerRadii(flatTop ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // top
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;
        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;
        // bottom
        cornerRadii[4] = bottomRight;
        cornerRadii[5] = bottomRight;
        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
    }

    /**
     * Only skips the clipping work in later onDraw calls; nothing here turns clipToOutline off
     * once it has been set on API 21 and up.
     */
    public void setClipDisabled(boolean clipDisabled) {
        this.clipDisabled = clipDisabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Push the corners that should stay square outside the view bounds.
                        outline.setRoundRect(flatTop ? 0 : -cornerRadius, 0, view.getWidth(), view.getHeight() + cornerRadius, cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                // The clip rectangle is offset by the scroll position so it stays over the visible
                // area of the scrolled canvas.
                int x = getScrollX();
                int y = getScrollY();

                Path path = new Path();
                path.addRoundRect(new RectF(x, y, x + viewWidth, y + viewHeight),
                        cornerRadii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stored only for the clip path used below API 21.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }
}
