package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.AppContext;

/**
 * Network image view that runs each loaded bitmap through the given drawable filters.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
  /**
   * Kept when the load starts and applied in setImageBitmap when the bitmap arrives.
   */
  private ImageLoader.DrawableFilter[] drawableFilters;

  public NetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Loads the image at the URL through the given loader and keeps the filters for the loaded
   * bitmap.
   */
  void loadImage(String url, ImageLoader imageLoader, ImageLoader.DrawableFilter... filters) {
    // Filters are stored before the load call, so a bitmap delivered synchronously from cache
    // during that call is shown with them.
    drawableFilters = filters;
    super.setImageUrl(url, imageLoader);
  }


  /**
   * Loads the image at the URL through the app's image loader.
   *
   * @param url            The URL that should be loaded into this ImageView.
   * @param drawableFilter 指定自定义的处理器对 bitmap 进行应用和设置到 ImageView 上
   */
  public void loadImageWithFilters(String url, ImageLoader.DrawableFilter... drawableFilter) {
    loadImage(url, AppContext.imageLoader(), drawableFilter);
  }

  /**
   * Applies the drawable filters to a non-null bitmap; the last filter's result is shown if it
   * is not null.
   */
  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // image filter
    if (null != bitmap && null != drawableFilters) {
      Drawable dr = null;
      for (ImageLoader.DrawableFilter filter : drawableFilters) {
        // As in the other view, filters do not chain; each sees the raw bitmap and the last
        // non-null result is shown.
        dr = filter.apply(new BitmapDrawable(bitmap));
      }
      if (null != dr) {
        super.setImageDrawable(dr);
        return;
      }
    }
    super.setImageBitmap(bitmap);
  }
}
