package cn.m4399.operate;

import android.graphics.PorterDuff;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Spins a progress image about its centre, once a second, until the view is hidden or cleared.
 */
public class ImageAnimator {
    public static void start(ImageView view) {
        // The pivot is half the view's own width and height, so it turns in place. Linear and
        // endless, it makes one full turn per 1000 ms.
        RotateAnimation spin = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        view.startAnimation(spin);
    }

    /** Spins the image tinted with the colour (a value); the last argument does not change it. */
    public static void start(ImageView view, int color, int style) {
        // SRC_IN keeps the image's alpha and paints every visible pixel with color.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        start(view);
    }
}
