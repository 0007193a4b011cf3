/*
 * Draws the floating ball as a square icon of ballSize pixels with an optional red badge. It can
 * also rotate and shift the ball partly past an edge in proportion to progress, toward the edge
 * chosen by direction. The setters store state and invalidate only when the value changes. The
 * nested Builder fills a BallStyle with density-based defaults, lets an icon style pick the normal
 * and alternate drawables, and builds a FloatBallView2 from that same config.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ResUtils;

/**
 * The suspend bubble.
 */
@SuppressLint("ViewConstructor")
class FloatBallView extends View {
    /**
     * The same BallStyle instance the Builder filled; the builder hands it over rather than
     * copying it.
     */
    final BallStyle config;
    // Edge the ball slides towards: 1 left, 2 right, 3 top, otherwise bottom
    int direction = 1;
    private boolean mirrored;

    private final Paint paint;
    // The icon
    private boolean alternate;
    private boolean showBadge;

    // Rotation and translation progress
    private int rotation;
    private float progress;
    private int iconAlpha = 255;

    FloatBallView(Context context, BallStyle config) {
        super(context);
        this.config = config;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.sizes.textSize);
    }

    static Builder builder(Context context) {
        return new Builder(context);
    }

    void setRotationProgress(int rotation, float progress) {
        // The comparison is an exact float match. An unchanged progress skips the call entirely,
        // even if the rotation differs.
        if (progress == this.progress) {
            return;
        }

        mirrored = false;

        this.progress = progress;
        if (rotation != this.rotation) {
            this.rotation = rotation;
        }
        // A negative progress is stored but triggers no redraw. onDraw transforms only when
        // progress is above 0.
        if (progress >= 0) {
            invalidate();
        }
    }

    void setIconAlpha(int alpha) {
        if (iconAlpha == alpha) {
            return;
        }

        iconAlpha = alpha;
        invalidate();
    }

    void setAlternate(boolean alternate) {
        if (alternate != this.alternate) {
            this.alternate = alternate;
            invalidate();
        }
    }

    void setBadgeVisible(boolean toShow) {
        if (showBadge != toShow) {
            showBadge = toShow;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = config.sizes.ballSize;
        // The ball is square, so the height equals ballSize.
        int h = w;

        if (progress > 0) {
            if (direction == 3) {
                //rotate+translate
                canvas.rotate(rotation, w / 2, h / 2 * (1 - progress));
                canvas.translate(0, -h / 2 * progress);
            } else if (direction == 1) {
                //rotate+translate
                canvas.rotate(rotation, w / 2 * (1 - progress), h / 2);
                canvas.translate(-w / 2 * progress, 0);
            } else if (direction == 2) {
                //rotate+translate
                canvas.rotate(rotation, w / 2 * (1 + progress), h / 2);
                canvas.translate(w / 2 * progress, 0);
            } else {
                //translate
                float tran = h / 2 * progress;
                canvas.translate(0, tran);
            }
        }

        // Index 1 is the alternate icon and index 0 the normal one.
        Drawable icon = config.icons.iconArray[alternate ? 1 : 0];
        icon.setBounds(0, 0, w, h);
        icon.setAlpha(iconAlpha);
        icon.draw(canvas);

        if (showBadge) {
            final int badge = config.sizes.badgeRadius;
            paint.setColor(Color.RED);

            // Places the badge centre on the 45 degree diagonal toward the top-left, inset by the
            // badge radius so it sits just inside the circle. With w=180 and a radius of 12, that
            // is 90 - 78 × 0.707 ≈ 34.8.
            float badgeX = w / 2 - (w / 2 - badge) * (float) Math.sqrt(2) / 2;
            float badgeY = h / 2 - (w / 2 - badge) * (float) Math.sqrt(2) / 2;

            if (mirrored && direction == 1) {
                badgeX = w / 2 + (badge - w / 2 + 2 * (w / 2 - badge) * progress)
                        * (float) Math.sqrt(2) / 2;
            } else if (mirrored && direction == 3) {
                badgeY = h / 2 + (badge - w / 2 + 2 * (w / 2 - badge) * progress)
                        * (float) Math.sqrt(2) / 2;
            }

            canvas.drawCircle(badgeX, badgeY, badge, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always ballSize by ballSize.
        int w = config.sizes.ballSize;
        setMeasuredDimension(w, w);
    }

    public int getSize() {
        return config.sizes.ballSize;
    }

    static class Builder {
        private final Context context;
        private final BallStyle config;

        private Builder(Context context) {
            this.context = context;
            this.config = new BallStyle();
            applyDefaults();
        }

        private void applyDefaults() {
            float density = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float scaledSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            // At density 3 this gives a 180 px ball, a 27 px text size and a 12 px badge radius.
            config.sizes.ballSize = (int) (60 * density);
            config.sizes.textSize = (int) (9 * scaledSize);
            config.sizes.badgeRadius = (int) (4 * density);
            config.sizes.direction = -1;
            // Both default entries use the same drawable, so toggling alternate shows no
            // difference until setIconStyle replaces them.
            config.icons.iconArray = new Drawable[]{
                    ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_normal")),
                    ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_normal")),
            };
        }

        /**
         * Styles 1, 2 and 3 pick a new normal and alternate pair. Any other value keeps the
         * current array.
         */
        Builder setIconStyle(int iconStyle) {
            Drawable[] iconArray = null;

            switch (iconStyle) {
                case 1: {
                    iconArray = new Drawable[]{
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_normal")),
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide")),
                    };
                    break;
                }

                case 2: {
                    iconArray = new Drawable[]{
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_three_normal")),
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide")),
                    };
                    break;
                }

                case 3: {
                    iconArray = new Drawable[]{
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_four_normal")),
                            ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_hide")),
                    };
                    break;
                }
            }

            if (iconArray == null) {
                iconArray = config.icons.iconArray;
            }

            config.icons.iconArray = iconArray;

            return this;
        }

        Builder setDirection(int direction) {
            config.sizes.direction = direction;
            return this;
        }

        /**
         * Builder setters called after build change the config that the built view also holds.
         */
        public FloatBallView2 build() {
            return new FloatBallView2(context, config);
        }
    }

    static class BallStyle {
        final BallSizes sizes = new BallSizes();
        final IconSet icons = new IconSet();

        class BallSizes {
            int ballSize;
            int textSize;
            int badgeRadius;
            int direction;
        }

        class IconSet {
            Drawable[] iconArray;
        }
    }
}
