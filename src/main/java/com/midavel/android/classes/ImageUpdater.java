package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.midavel.android.helpers.UrlRecognizer;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small images (avatars) by URL from a shared memory cache; a miss starts loading the image in
 * the background, so a later call finds it.
 */
public class ImageUpdater {
    /**
     * With the default sizeOf the limit counts entries: 64 bitmaps, whatever their size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(64);
    /**
     * One thread, so loads run one at a time in the order asked.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    public ImageUpdater(Context context) {
    }

    /** The cached image, or null until it has been loaded. */
    public Bitmap getFromCache(String url) {
        final Bitmap cached = CACHE.get(url);
        if (cached == null) {
            // Every miss queues a load; repeated misses for one URL queue several, and load drops
            // those that find the image cached.
            LOADER.execute(() -> load(url));
        }
        return cached;
    }

    private void load(String url) {
        // The image may have arrived since this load was queued.
        if (CACHE.get(url) != null) return;
        try (InputStream in = new URL(UrlRecognizer.getFinalURL(url)).openStream()) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Undecodable data is not cached, so a later call tries again.
            if (bitmap != null) {
                CACHE.put(url, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
