/*
 * Fetches images asynchronously over HTTP GET, then either writes the raw bytes to a file or
 * decodes them into a bitmap kept in an in-memory cache keyed by URL, which getCachedBitmap reads.
 * Results without response data are dropped without notice, so callers learn of success only by
 * later finding the file or the cached bitmap.
 */
package cn.m4399.operate;

import result.Result;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.ImageLoader.MemoryBitmapCache;
import cn.m4399.operate.support.network.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ImageLoader {
    private final MemoryBitmapCache cache = new MemoryBitmapCache();

    private void writeFile(String path, byte[] data) {
        File file = new File(path);
        // Writes only when FileUtils.prepareFile accepts the file; any exception is printed and
        // otherwise ignored.
        if (FileUtils.prepareFile(file)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data, 0, data.length);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Bitmap getCachedBitmap(String url) {
        return cache.get(url);
    }

    void downloadToFile(final String filePath, final String url) {
        HttpRequestBuilder.get().setUrl(url).executeAsync(new ResultCallback5<Response>() {
            @Override
            public void onResult(Result<Response> result) {
                if (null != result.getData())
                    writeFile(filePath, result.getData().getBody());
            }
        });
    }

    void downloadBitmap(final String url) {
        HttpRequestBuilder.get().setUrl(url).executeAsync(new ResultCallback5<Response>() {
            @Override
            public void onResult(Result<Response> result) {
                if (null != result.getData()) {
                    byte[] bytes = result.getData().getBody();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // Bytes that do not decode leave the cache untouched.
                    if (null == bitmap) {
                        return;
                    }

                    // Compress if the bitmap size is large.
                    int maxSize = 1024 * 1024 * 8;
                    // Size in bytes is row bytes times height: a 2048x2048 ARGB_8888 image has
                    // 8192 bytes per row, giving 16,777,216 bytes, which exceeds the 8,388,608
                    // limit.
                    int size = (bitmap.getRowBytes() * bitmap.getHeight());
                    if (size > maxSize) {
                        // The ratio is rounded to one decimal with a US-locale format so the '.'
                        // separator always parses: 8,388,608 / 16,777,216 gives 0.5, halving each
                        // side to 1024x1024.
                        float ratio = Float.parseFloat(new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US)).format((float) maxSize / size));
                        Matrix matrix = new Matrix();
                        matrix.setScale(ratio, ratio);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    cache.putBitmap(url, bitmap);
                }
            }
        });
    }
}
