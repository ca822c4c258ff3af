/*
 * Loads and caches bitmaps off the main thread through one shared instance. getInstance creates it
 * lazily, its single-thread executor runs load tasks one at a time in the order posted, and
 * mainHandler delivers each result on the main looper. Cache files live in a bee7assets folder in
 * the app's cache directory and are named by IconDrawableHelper.md5 of the URL, so
 * getCachedBitmapUrl and runBlurryEndScreenTask find the same file. blur is a plain pixel loop run
 * on the scaled bitmap.
 */
package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.util.IconDrawableHelper;
import com.cybeto.sdk.common.util.Logger;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bitmaps of offers and rewards (icons, creatives), cached in the app's cache folder under the
 * MD5 of their URL, loaded on a background thread.
 */
public class AssetsManager {

    private static final String TAG = AssetsManager.class.getName();
    private static final String CACHE_DIR = "bee7assets";

    private static AssetsManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized, so two threads calling at the same moment still get one instance.
     */
    public static synchronized AssetsManager getInstance() {
        if (instance == null) {
            instance = new AssetsManager();
        }
        return instance;
    }

    private static File getCacheDir(Context context) {
        // mkdirs runs on every call and its result is ignored; an existing folder is simply
        // returned.
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file URL of the cached bitmap of url, or null when it isn't cached (or url is null).
     */
    public String getCachedBitmapUrl(Context context, URL url) {
        if (url == null) {
            return null;
        }
        File file = new File(getCacheDir(context), IconDrawableHelper.md5(url.toString()));
        // Returns the cached file's URI as a string, or null on a cache miss; nothing is
        // downloaded here.
        return file.exists() ? file.toURI().toString() : null;
    }

    /**
     * Loads the task's bitmap (from the cache or downloaded into it), scales it to scale times
     * width x height, blurs it with the given radius and hands it to the task.
     */
    public void runBlurryEndScreenTask(final AssetsManagerSetBitmapTask task, final int width, final int height,
            final float scale, final int blurRadius) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    File dir = getCacheDir(task.getContext());
                    URL url = task.getUrl();
                    // A cache hit skips the network; on a miss the bytes are downloaded and stored
                    // for next time.
                    byte[] data = IconDrawableHelper.readFromDisk(new File(dir, IconDrawableHelper.md5(url.toString())));
                    if (data == null) {
                        data = IconDrawableHelper.download(url);
                        if (data != null) {
                            IconDrawableHelper.storeToDisk(dir, data, url);
                        }
                    }
                    // A density of 0 leaves the decoded bitmap's density as it is.
                    Bitmap bitmap = data == null ? null : IconDrawableHelper.makeBitmap(data, 0, task.getContext());
                    // With zero or negative width or height no bitmap is made and the task gets
                    // null. Sizes are rounded down and kept at least 1: width 200, height 100 and
                    // scale 0.25 give 50 by 25.
                    if (bitmap != null && width > 0 && height > 0) {
                        int w = Math.max(1, (int) (width * scale));
                        int h = Math.max(1, (int) (height * scale));
                        result = blur(Bitmap.createScaledBitmap(bitmap, w, h, true), blurRadius);
                    }
                } catch (Throwable t) {
                    Logger.debug(TAG, t, "Failed to load {0}", task.getUrl());
                }
                final Bitmap loaded = result;
                // The callback is always posted, with null on failure, so each run answers the
                // task exactly once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.bitmapLoadedPost(loaded);
                    }
                });
            }
        });
    }

    /**
     * A box blur: each pixel becomes the mean of the square of the given radius around it.
     */
    static Bitmap blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Pixels outside the bitmap are skipped and n counts only those inside, so edges
                // average fewer pixels: radius 1 takes 4 at a corner, 6 on an edge and 9 inside.
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) {
                        continue;
                    }
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) {
                            continue;
                        }
                        int c = src[yy * w + xx];
                        // The unsigned shift keeps alpha in 0..255; each channel is summed on its
                        // own.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                // Integer division truncates each channel's mean; radius 0 copies every pixel
                // unchanged.
                dst[y * w + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(dst, 0, w, 0, 0, w, h);
        return result;
    }
}
