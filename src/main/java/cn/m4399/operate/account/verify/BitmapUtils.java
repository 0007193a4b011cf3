package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {
    /**
     * Draws a rounded rectangular {@link Bitmap}
     * using Canvas. Canvas clips the drawing area in a rounded rectangle and then draw the
     * maskable {@link Bitmap} image.
     */
    static Bitmap roundCorners(Bitmap source, int radius) {

        int w = source.getWidth();
        int h = source.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // This is the final bitmap we are going to output.
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Create a canvas to draw using the new bitmap
        Canvas canvas = new Canvas(resultBitmap);

        // Draw rounded rectangle shape (opaque color) which will be our mask.
        RectF rectF = new RectF(0, 0, w, h);
        // The mask has to be drawn before the xfermode is set. SRC_IN then keeps source pixels
        // only where this shape is opaque, which leaves the corners transparent.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Now change the paint mode to 'SRC_IN' so that we clip the source
        // image with our maskable rounded rectangle bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // It is time to finally draw our masked bitmap.
        canvas.drawBitmap(source, 0, 0, paint);

        return resultBitmap;
    }

    /**
     * Scales to the given height and keeps the aspect ratio. For example, 300x150 at height 100
     * gives 200x100. A source height of zero throws ArithmeticException.
     */
    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        int width = bitmap.getWidth(), oldHeight = bitmap.getHeight();
        int newWidth = width * height / oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) height / oldHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, oldHeight, matrix, true);
    }

}
