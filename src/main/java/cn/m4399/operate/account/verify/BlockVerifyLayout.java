package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The jigsaw slider captcha: the picture with its gap, the piece at its left edge, and a slider
 * under them that moves the piece. Letting go of the slider reports how far it went, in percent
 * of the way. The refresh control in the picture's corner asks for a new picture; it waits until
 * that picture has come (onRefreshed) before it can be used again.
 */
public class BlockVerifyLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public interface Listener {
        void onSlideFinished(int progress);

        void onRefresh(boolean click);
    }

    private final FrameLayout picture;
    private final ImageView background;
    private final ImageView piece;
    private final SeekBar slider;
    private final LoadingView loading;
    private final ImageView refresh;
    private Listener listener;
    private Bitmap pieceImage;

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        picture = new FrameLayout(context);
        background = new ImageView(context);
        background.setAdjustViewBounds(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The picture fills the width, and
        // adjustViewBounds makes its height follow the image.
        picture.addView(background, new FrameLayout.LayoutParams(-1, -2));
        piece = new ImageView(context);
        // Added after the background so it is drawn above it, at the top left until the slider
        // moves it.
        picture.addView(piece, new FrameLayout.LayoutParams(-2, -2));
        loading = new LoadingView(context, null);
        loading.setImageResource(android.R.drawable.ic_popup_sync);
        picture.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        refresh = new ImageView(context);
        refresh.setImageResource(android.R.drawable.ic_menu_rotate);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Stays disabled until onRefreshed, so repeated taps can't ask for several
                    // pictures at once. Without a listener, a tap does nothing.
                    refresh.setEnabled(false);
                    listener.onRefresh(true);
                }
            }
        });
        picture.addView(refresh, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        addView(picture, new LayoutParams(-1, -2));
        slider = new SeekBar(context);
        // The range is 0 to 100, so the progress is already the percent that gets reported.
        slider.setMax(100);
        slider.setOnSeekBarChangeListener(this);
        addView(slider, new LayoutParams(-1, -2));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loading.setVisibility(VISIBLE);
        loading.start();
        // The slider can't be moved while a picture loads; hideLoading is what enables it again.
        slider.setEnabled(false);
    }

    public void hideLoading() {
        loading.stop();
        loading.setVisibility(GONE);
        slider.setEnabled(true);
    }

    /**
     * The slider and the piece back at the start, unmarked.
     */
    public void reset() {
        slider.setProgress(0);
        piece.setTranslationX(0);
        piece.clearColorFilter();
    }

    public void setCaptcha(final CaptchaData data) {
        background.setImageBitmap(BitmapUtils.roundCorners(data.backgroundImage, 8));
        pieceImage = data.sliderImage;
        piece.setImageBitmap(pieceImage);
        // The piece keeps its size relative to the picture once the picture is laid out.
        post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the picture isn't laid out yet, or when a newer captcha replaced
                // this one before the post ran.
                if (background.getHeight() > 0 && pieceImage == data.sliderImage) {
                    // The piece is scaled by the picture's shown-to-real height ratio, multiplying
                    // before dividing. Real heights of 300 and 60 shown at 150 give a 30-pixel
                    // piece.
                    piece.setImageBitmap(BitmapUtils.scaleToHeight(pieceImage, background.getHeight()
                            * pieceImage.getHeight() / data.backgroundImage.getHeight()));
                }
            }
        });
    }

    /**
     * The answer was wrong (refresh: a new picture comes after a moment) or could not be checked
     * (the slider goes back for another try).
     */
    public void showVerifyFailed(final boolean refresh) {
        // Half-transparent red, drawn only over the piece's own pixels (SRC_ATOP).
        piece.setColorFilter(Color.argb(128, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
        // The mark stays for 800 ms before the next try.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a listener, a refresh falls back to a reset.
                if (refresh && listener != null) {
                    listener.onRefresh(false);
                } else {
                    reset();
                }
            }
        }, 800);
    }

    public void showSuccess() {
        piece.setColorFilter(Color.argb(128, 0, 200, 0), PorterDuff.Mode.SRC_ATOP);
        // reset doesn't enable the slider again; only hideLoading does.
        slider.setEnabled(false);
    }

    public void onRefreshed() {
        refresh.setEnabled(true);
    }

    /**
     * No picture: only the refresh control can be used.
     */
    public void showLoadFailed() {
        background.setImageDrawable(null);
        piece.setImageDrawable(null);
        slider.setEnabled(false);
        // Enables refresh even while an earlier refresh hasn't been answered with onRefreshed, so
        // a failed load can be retried.
        refresh.setEnabled(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps 0 to 100 onto the free width. A 300-pixel picture with a 60-pixel piece moves it
        // from 0 to 240 pixels, and 50 gives 120. With no layout yet, the max keeps it at 0.
        piece.setTranslationX(progress / 100f * Math.max(0, picture.getWidth() - piece.getWidth()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports only when the slider is released, not while it is dragged.
        if (listener != null) {
            listener.onSlideFinished(seekBar.getProgress());
        }
    }
}
