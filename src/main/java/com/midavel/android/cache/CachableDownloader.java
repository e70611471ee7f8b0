package com.midavel.android.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import rx.functions.Func0;

/**
 * Downloads web bundles of one portal and keeps them unpacked in a {@link WebBundleCache}, one per
 * cache key (the key supplier names the account and language, so each gets its own copies).
 * A kept bundle is used without downloading unless a reload is asked for; when a download fails,
 * a kept bundle is still used.
 */
public class CachableDownloader {

    public interface CacheResult {
        void onSuccess(WebBundleCache.BundleDescriptor descriptor);

        void onError();
    }

    private static final String TAG = "CachableDownloader";

    private final OkHttpClient client;
    private final File dir;
    private final Func0<String> cacheKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The bundle URLs given to download are absolute, so the portal origin is not needed to fetch them. */
    public CachableDownloader(OkHttpClient client, File dir, String origin, Func0<String> cacheKey) {
        this.client = client;
        this.dir = dir;
        this.cacheKey = cacheKey;
    }

    private WebBundleCache cache() {
        // The key is asked for on every call, so a change of account or language switches folders
        // without a new downloader.
        return new WebBundleCache(new File(dir, cacheKey.call()));
    }

    public boolean bundleAlreadyExists(String urlPath) {
        return cache().get(urlPath) != null;
    }

    /** Results are delivered on the main thread. */
    public void download(URL bundleUrl, File archive, CacheResult result, boolean reload) {
        // Resolved once, so the bundle is stored under the key that was current when the download
        // started.
        final WebBundleCache cache = cache();
        final String urlPath = bundleUrl.getPath();
        final WebBundleCache.BundleDescriptor kept = cache.get(urlPath);
        if (kept != null && !reload) {
            // Posted, not called directly, so the result always arrives on the main thread and
            // only after download has returned.
            handler.post(() -> result.onSuccess(kept));
            return;
        }
        final String url = bundleUrl.toString();
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "bundle not downloaded: " + url, e);
                // A network failure still delivers the kept bundle; onError is called only when
                // none is kept.
                deliver(kept, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Starts from the kept bundle, so an HTTP error or a failed unpack still delivers
                // the old copy.
                WebBundleCache.BundleDescriptor descriptor = kept;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Overwrites the archive file with the whole body before unpacking.
                        try (BufferedSink sink = Okio.buffer(Okio.sink(archive))) {
                            sink.writeAll(response.body().source());
                        }
                        // The kept folder is replaced only after the new archive has unpacked.
                        descriptor = cache.put(urlPath, archive);
                    } else {
                        Log.w(TAG, "bundle " + url + ": HTTP " + response.code());
                    }
                } catch (IOException e) {
                    Log.w(TAG, "bundle not unpacked: " + url, e);
                } finally {
                    response.close();
                    // The archive is a temporary file: it is deleted on success and failure alike,
                    // after the response is closed.
                    archive.delete();
                }
                // Called after the finally block, so the archive is already gone when the callback
                // runs.
                deliver(descriptor, result);
            }
        });
    }

    private void deliver(WebBundleCache.BundleDescriptor descriptor, CacheResult result) {
        handler.post(() -> {
            if (descriptor != null) {
                result.onSuccess(descriptor);
            } else {
                result.onError();
            }
        });
    }
}
