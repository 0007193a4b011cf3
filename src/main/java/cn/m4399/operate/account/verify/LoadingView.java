/*
 * An ImageView that spins its image while loading. start runs one very long linear ValueAnimator,
 * and each value step turns the view 5 degrees. stop only marks the end: the spin goes on until
 * the angle is near upright, then snaps to 0 and cancels. onDraw rotates the canvas about the
 * view's centre by the current angle.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements
        ValueAnimator.AnimatorUpdateListener {
    private int mRotation = 0;
    private boolean mEnd = false;
    /**
     * Counts from 0 to Integer.MAX_VALUE / 10 over Integer.MAX_VALUE ms, about 24.8 days, so it
     * does not end by itself while in use.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(this);
        mAnimator.setDuration(Integer.MAX_VALUE);
    }

    public void start() {
        setEnabled(false);
        mEnd = false;
        // If start is called while the animator is still turning toward upright, it only clears
        // mEnd and the spin continues.
        if (!mAnimator.isRunning())
            mAnimator.start();
    }

    public void stop() {
        setEnabled(true);
        mEnd = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Example: an animated value of 73 gives 365 % 360 = 5 degrees.
        int rotation = (int) ((int) animation.getAnimatedValue() * 5.0F % 360.0F);
        // Once stopped, the spinning ends as soon as it is close to the upright position
        mRotation = rotation >= 10 && rotation <= 350 || !mEnd ?
                rotation :
                0;
        // Once stopped, angles within 10 degrees of upright become 0, and the animator is
        // cancelled, so the next start begins again from value 0.
        if (mRotation == 0 && mEnd) {
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops updates and redraws for a view that is no longer attached.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mRotation, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }
}
