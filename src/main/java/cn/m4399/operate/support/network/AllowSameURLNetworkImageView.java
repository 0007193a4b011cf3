package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows bitmaps through drawable filters and cancels its request when detached.
 */
public class AllowSameURLNetworkImageView extends ImageView {
  private ImageLoader.ImageContainer request;
  private ImageLoader.DrawableFilter[] drawableFilters;
  /**
   * The default image ID.
   */
  private int defaultResId;
  /**
   * The default image bitmap
   */
  private Bitmap defaultBitmap;
  /**
   * The default image drawable
   */
  private Drawable defaultDrawable;
  /**
   * The error image ID.
   */
  private int errorResId;
  /**
   * The error image bitmap.
   */
  private Bitmap errorBitmap;
  /**
   * The error image drawable.
   */
  private Drawable errorDrawable;

  public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * @see ImageView#drawableStateChanged()
   */
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  /**
   * Applies the drawable filters to a non-null bitmap; the last filter's result is shown if it
   * is not null.
   */
  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // image filter
    if (null != bitmap && null != drawableFilters) {
      // Each filter gets a fresh drawable of the original bitmap, so filters do not chain; only
      // the last filter's result counts, and a null from it falls back to the plain bitmap.
      Drawable dr = null;
      for (ImageLoader.DrawableFilter filter : drawableFilters) {
        dr = filter.apply(new BitmapDrawable(bitmap));
      }
      if (null != dr) {
        super.setImageDrawable(dr);
        return;
      }
    }
    super.setImageBitmap(bitmap);
  }

  /**
   * Sets the default image resource ID.
   */
  public void setDefaultImageResId(int defaultImage) {
    // Each default setter clears the other two forms, so only the most recent kind of default is
    // kept.
    defaultBitmap = null;
    defaultDrawable = null;
    defaultResId = defaultImage;
  }

  /**
   * Sets the default image bitmap.
   */
  public void setDefaultImageBitmap(Bitmap defaultImage) {
    defaultResId = 0;
    defaultDrawable = null;
    defaultBitmap = defaultImage;
  }

  /**
   * Sets the default image drawable.
   */
  public void setDefaultImageDrawable(Drawable defaultImage) {
    defaultResId = 0;
    defaultBitmap = null;
    defaultDrawable = defaultImage;
  }

  /**
   * Sets the error image resource ID.
   */
  public void setErrorImageResId(int errorImage) {
    // The error setters follow the same rule: setting one form clears the other two.
    errorBitmap = null;
    errorDrawable = null;
    errorResId = errorImage;
  }

  /**
   * Sets the error image bitmap.
   */
  public void setErrorImageBitmap(Bitmap errorImage) {
    errorResId = 0;
    errorDrawable = null;
    errorBitmap = errorImage;
  }

  /**
   * Sets the error image drawable.
   */
  public void setErrorImageDrawable(Drawable errorImage) {
    errorResId = 0;
    errorBitmap = null;
    errorDrawable = errorImage;
  }

  @Override
  protected void onDetachedFromWindow() {
    if (request != null) {
      // The pending request is cancelled before the image is cleared, so a late response cannot
      // fill a detached view.
      request.cancelRequest();
      setImageBitmap(null);
      request = null;
    }
    super.onDetachedFromWindow();
  }
}
