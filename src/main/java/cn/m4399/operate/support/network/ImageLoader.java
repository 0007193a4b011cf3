/*
 * Extends Volley's ImageLoader with a cache choice per instance, extra request headers and a small
 * builder. The builder pushes a URL, default and error images, and drawable filters into a
 * NetworkImageView. The getInstance singleton and every instance from create use
 * HttpClientHelper's request queue, so HttpClientHelper.init must have run first. Values set
 * through the setters stay on the loader and are reused by each later applyTo.
 */
package cn.m4399.operate.support.network;

import result.Result;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;

import cn.m4399.operate.ResultCallback5;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper that handles loading and caching images from remote URLs.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
  private static ImageLoader instance;
  private int mode;
  private int defaultResId;
  private Map<String, String> headers;
  private ResultCallback5<Void> callback;
  private int errorResId;
  private String url;
  private DrawableFilter[] filters;

  private ImageLoader(RequestQueue queue, BitmapCache imageCache) {
    super(queue, imageCache);
  }

  public static ImageLoader getInstance() {
    if (instance == null) {
      // Built lazily with mode 2: in-memory bitmap cache, and HTTP responses are not cached.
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
    // Mode 0 caches nothing, 1 uses only the HTTP cache, 2 only memory, and 3 both; any other
    // value gets the memory cache and no HTTP caching.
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
  protected Request<Bitmap> makeImageRequest(String requestUrl,
                          int maxWidth,
                          int maxHeight,
                          ImageView.ScaleType scaleType,
                          final String cacheKey) {
    Listener<Bitmap> successListener = new Listener<Bitmap>() {
      @Override
      public void onResponse(Bitmap response) {
        onGetImageSuccess(cacheKey, response);
      }
    };
    ErrorListener errorListener = new ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        onGetImageError(cacheKey, error);
      }
    };
    Request<Bitmap> request = new ImageRequest(requestUrl, successListener, maxWidth, maxHeight,
        scaleType, Bitmap.Config.ARGB_8888, errorListener) {
      @Override
      public Map<String, String> getHeaders() {
        // Each call returns a fresh map copied from headers, so the request sees headers added
        // before it is sent and cannot change the loader's map.
        return null != headers ? new HashMap<>(headers) : new HashMap<String, String>();
      }
    };
    request.setShouldCache(mode == 1 || mode == 3);
    return request;
  }

  @Override
  protected void onGetImageError(String cacheKey, VolleyError error) {
    super.onGetImageError(cacheKey, error);
    // failed to download
    if (null != callback) {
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
  public interface BitmapCache extends ImageCache {
  }//end interface

  static class NoBitmapCache implements BitmapCache {
    @Override
    public Bitmap getBitmap(String key) {
      // Every lookup misses, so each load goes to the network or the HTTP cache.
      return null;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
    }
  }

  /**
   * Cache that keeps the least recently used {@link Bitmap} objects in memory, up to 8 MB.
   */
  public static class MemoryBitmapCache extends LruCache<String, Bitmap> implements BitmapCache {
    public MemoryBitmapCache() {
      // Capacity is counted in bytes because sizeOf reports bytes: 8 * 1024 * 1024 = 8388608.
      super(8 * 1024 * 1024);
    }

    @Override
    public Bitmap getBitmap(String key) {
      return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
      put(key, value);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
      // A 100x100 ARGB_8888 bitmap has 400 row bytes, so it costs 40000 and about 209 of them fit.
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
    // Zero means unset, so the view keeps whatever default or error image it already had.
    if (0 != defaultResId) {
      view.setDefaultImageResId(defaultResId);
    }
    if (0 != errorResId) {
      view.setErrorImageResId(errorResId);
    }
    // filters may be null, in which case the view shows bitmaps as loaded.
    view.loadImage(url, this, filters);
  }

  public ImageLoader setErrorResId(int errorResId) {
    this.errorResId = errorResId;
    return this;
  }
}
