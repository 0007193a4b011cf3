package cn.m4399.operate.support.network;

import result.Result;
import a0.n_2;
import a0.o_2;
import a0.p_2;
import a0.u_2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import b0.k_2;
import b0.l_2;

import cn.m4399.operate.ResultCallback5;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper that handles loading and caching images from remote URLs.
 */
public class ImageLoader extends k_2 {
  private static ImageLoader instance;
  private int mode;
  private int defaultResId;
  private Map<String, String> headers;
  private ResultCallback5<Void> callback;
  private int errorResId;
  private String url;
  private DrawableFilter[] filters;

  private ImageLoader(o_2 queue, BitmapCache imageCache) {
    super(queue, imageCache);
  }

  public static ImageLoader getInstance() {
    // Lazy and unsynchronized; mode 2 means memory cache without response caching.
    if (instance == null) {
      instance = create(2);
    }
    return instance;
  }

  /**
   * 使用指定的缓存方式创建一个新的实例
   *
   * @param mode 2、3: 使用内存缓存；1、3: 请求结果可被缓存
   */
  public static ImageLoader create(int mode) {
    BitmapCache cache;
    // Modes 0 and 1 cache no bitmaps; any other value, including unknown ones, uses the memory
    // cache.
    if (0 == mode || 1 == mode) {
      cache = new NoBitmapCache();
    } else {
      cache = new MemoryBitmapCache();
    }

    ImageLoader loader = new ImageLoader(HttpClientHelper.requestQueue, cache);
    loader.mode = mode;
    return loader;
  }

  @Override
  protected n_2<Bitmap> g(String requestUrl,
                          int maxWidth,
                          int maxHeight,
                          ImageView.ScaleType scaleType,
                          final String cacheKey) {
    p_2.b_2<Bitmap> successListener = new p_2.b_2<Bitmap>() {
      @Override
      public void a(Bitmap response) {
        i(cacheKey, response);
      }
    };
    p_2.a_2 errorListener = new p_2.a_2() {
      @Override
      public void a(u_2 error) {
        h(cacheKey, error);
      }
    };
    n_2<Bitmap> request = new l_2(requestUrl, successListener, maxWidth, maxHeight,
        scaleType, Bitmap.Config.ARGB_8888, errorListener) {
      @Override
      public Map<String, String> n() {
        // Headers are copied for each request, so later addHeader calls do not change requests
        // already sent.
        return null != headers ? new HashMap<>(headers) : new HashMap<String, String>();
      }
    };
    // Response caching is allowed only for modes 1 and 3.
    request.N(mode == 1 || mode == 3);
    return request;
  }

  @Override
  protected void h(String cacheKey, u_2 error) {
    super.h(cacheKey, error);
    // failed to download
    if (null != callback) {
      // Only failures reach the callback; success is never reported to it.
      callback.onResult(Result.FAILURE);
    }
  }

  /**
   * Turns a loaded bitmap into the drawable to show.
   */
  public interface DrawableFilter {
    Drawable apply(BitmapDrawable drawable);
  }

  /**
   * Bitmap cache used by the loader.
   */
  public interface BitmapCache extends k_2.c_2 {
  }//end interface

  static class NoBitmapCache implements BitmapCache {
    @Override
    public Bitmap a(String key) {
      return null;
    }

    @Override
    public void b(String key, Bitmap bitmap) {
    }
  }

  /**
   * Cache that keeps the least recently used {@link Bitmap} objects in memory, up to 8 MB.
   */
  public static class MemoryBitmapCache extends LruCache<String, Bitmap> implements BitmapCache {
    public MemoryBitmapCache() {
      // The cap is in bytes, and sizeOf counts each bitmap's pixel bytes, so 8 MB holds about 2
      // bitmaps of 1024x1024 ARGB_8888 (4 MB each).
      super(8 * 1024 * 1024);
    }

    @Override
    public Bitmap a(String key) {
      return get(key);
    }

    @Override
    public void b(String key, Bitmap value) {
      put(key, value);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
      return value.getRowBytes() * value.getHeight();
    }
  }

  public ImageLoader setDefaultResId(int defaultResId) {
    this.defaultResId = defaultResId;
    return this;
  }

  public ImageLoader setUrl(String url) {
    this.url = url;
    return this;
  }

  public ImageLoader addHeader(String key, String value) {
    if (null == headers) {
      headers = new HashMap<>();
    }
    headers.put(key, value);
    return this;
  }

  public ImageLoader setFilters(DrawableFilter... filter) {
    this.filters = filter;
    return this;
  }

  public void applyTo(NetworkImageView view) {
    // A zero id means not set, so the view keeps whatever default or error image it already had.
    if (0 != defaultResId) {
      view.setDefaultImageResId(defaultResId);
    }
    if (0 != errorResId) {
      view.setErrorImageResId(errorResId);
    }
    view.loadImage(url, this, filters);
  }

  public ImageLoader setErrorResId(int errorResId) {
    this.errorResId = errorResId;
    return this;
  }
}
