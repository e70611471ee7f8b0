/*
 * Offers four Storage singletons over one get/put/remove contract, where a get asks for a target
 * class and yields null when the value cannot be had as that class. Memory keeps live objects in a
 * map; disk writes each value as bytes (PNG for Bitmaps, UTF-8 text otherwise) to a file named by
 * the key's MD5 and decodes them by the requested class. The HTTP store fetches the URL
 * synchronously, copies what decodes into the disk store and otherwise returns the disk copy; its
 * put and remove touch only disk. The memory-with-disk store reads memory first, then disk, and
 * fills memory from disk hits.
 */
package com.midavel.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.context.SliderContext;
import com.midavel.android.net.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value caches shared by the app: in memory, on disk (the app's cache dir), over HTTP (the key
 * is a URL; what was fetched is kept on disk and read from there when a fetch fails), and memory
 * backed by disk. Values are Bitmaps, JSON or text.
 */
public final class CacheManager {

    public interface Storage {
        /** The value under the key as the given type, or null. */
        @Nullable
        <T> T get(String key, Class<T> type);

        void put(String key, Object value);

        void remove(String key);
    }

    private static final String TAG = "CacheManager";

    /**
     * Static, so every caller in the process shares the same four stores and the same in-memory
     * map.
     */
    private static final Storage memoryStorage = new MemoryStorage();
    private static final Storage diskStorage = new DiskStorage();
    private static final Storage httpStorage = new HttpStorage();
    private static final Storage memDiskStorage = new MemDiskStorage();

    private CacheManager() {
    }

    public static Storage getMemoryStorage() {
        return memoryStorage;
    }

    public static Storage getDiskStorage() {
        return diskStorage;
    }

    public static Storage getHttpStorage() {
        return httpStorage;
    }

    public static Storage getMemDiskStorage() {
        return memDiskStorage;
    }

    private static class MemoryStorage implements Storage {
        /**
         * ConcurrentHashMap rejects null values, which is why put ignores null.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            final Object value = values.get(key);
            // No conversion happens in memory: a String stored under a key and asked for as
            // JSONObject gives null.
            return type.isInstance(value) ? type.cast(value) : null;
        }

        @Override
        public void put(String key, Object value) {
            if (value != null) values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    private static class DiskStorage implements Storage {

        private File file(String key) {
            final File dir = new File(SliderContext.instance.getCacheDir(), "storage");
            dir.mkdirs();
            // Hashing gives every key a 32-character hex name that is legal as a file name,
            // whatever characters the key (often a URL) holds.
            return new File(dir, DigestUtils.md5Hex(key));
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            final File file = file(key);
            try {
                // A missing file is a plain miss and yields null; read errors also yield null
                // after a warning.
                return file.exists() ? decode(FileUtils.readFileToByteArray(file), type) : null;
            } catch (IOException e) {
                Log.w(TAG, "disk read " + key, e);
                return null;
            }
        }

        @Override
        public void put(String key, Object value) {
            // A null value leaves an existing file untouched; only remove deletes it.
            if (value == null) return;
            try {
                FileUtils.writeByteArrayToFile(file(key), encode(value));
            } catch (IOException e) {
                Log.w(TAG, "disk write " + key, e);
            }
        }

        @Override
        public void remove(String key) {
            file(key).delete();
        }
    }

    private static class HttpStorage implements Storage {

        @Override
        public <T> T get(String url, Class<T> type) {
            final Request request = new Request.Builder().url(url).get().build();
            // Blocks the calling thread until the response arrives, and builds a new client for
            // each request.
            try (Response response = NetUtils.getOkHttpClientBuilder().build().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    final byte[] bytes = response.body().bytes();
                    final T value = decode(bytes, type);
                    // A body that does not decode as the requested class, such as an HTML error
                    // page asked for as JSON, is neither stored nor returned.
                    if (value != null) {
                        diskStorage.put(url, value);
                        return value;
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "http get " + url, e);
            }
            // Reached on a network error, a non-2xx answer or an undecodable body, so the last
            // good copy on disk is served.
            return diskStorage.get(url, type);
        }

        @Override
        public void put(String url, Object value) {
            // Writes under the URL key, which is the same file get falls back to.
            diskStorage.put(url, value);
        }

        @Override
        public void remove(String url) {
            diskStorage.remove(url);
        }
    }

    private static class MemDiskStorage implements Storage {

        @Override
        public <T> T get(String key, Class<T> type) {
            T value = memoryStorage.get(key, type);
            if (value == null) {
                value = diskStorage.get(key, type);
                // A disk miss gives null, which memory put ignores, so misses are not cached.
                memoryStorage.put(key, value);
            }
            return value;
        }

        @Override
        public void put(String key, Object value) {
            memoryStorage.put(key, value);
            // Memory is written first, so a failed disk write still leaves the value readable in
            // this process.
            diskStorage.put(key, value);
        }

        @Override
        public void remove(String key) {
            memoryStorage.remove(key);
            diskStorage.remove(key);
        }
    }

    private static byte[] encode(Object value) {
        if (value instanceof Bitmap) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
        // Non-Bitmap values are stored as their toString; for JSONObject and JSONArray that is
        // JSON text that decode parses back.
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Nullable
    private static <T> T decode(byte[] bytes, Class<T> type) {
        if (type == Bitmap.class) {
            // decodeByteArray gives null for bytes that are not an image, which reaches the caller
            // as a miss.
            return type.cast(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        final String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            // For example, stored text "[1,2]" asked for as JSONObject throws JSONException and
            // yields null.
            if (type == JSONArray.class) return type.cast(new JSONArray(text));
            if (type == JSONObject.class) return type.cast(new JSONObject(text));
        } catch (JSONException e) {
            Log.w(TAG, "not JSON: " + type.getSimpleName(), e);
            return null;
        }
        // Any other class, for example Integer, yields null even when bytes are stored.
        return type == String.class ? type.cast(text) : null;
    }
}
