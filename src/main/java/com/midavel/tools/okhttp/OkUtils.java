/*
 * Builds a Picasso image loader that downloads through OkHttp. createPicasso builds one client
 * from the given builder and wraps it in a private Downloader. That downloader turns Picasso's
 * network policy into OkHttp cache control, runs each load synchronously and returns the body
 * stream.
 */
package com.midavel.tools.okhttp;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkUtils {

    /**
     * A Picasso that downloads through a client of the given builder.
     */
    public static Picasso createPicasso(Context context, OkHttpClient.Builder clientBuilder) {
        // The client is built here, so interceptors added to the builder afterwards do not reach
        // this Picasso.
        return new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(clientBuilder.build()))
                .build();
    }

    private static class OkHttp3Downloader implements Downloader {
        private final OkHttpClient client;

        OkHttp3Downloader(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            final Request.Builder request = new Request.Builder().url(uri.toString());
            // Offline-only loads may answer from the cache alone, and loads told to skip the disk
            // cache force the network; other loads follow OkHttp's normal cache rules.
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                request.cacheControl(CacheControl.FORCE_CACHE);
            } else if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                request.cacheControl(CacheControl.FORCE_NETWORK);
            }
            final okhttp3.Response response = client.newCall(request.build()).execute();
            final ResponseBody body = response.body();
            // An unfollowed redirect, an error status or a missing body fails the load. The
            // response is closed before throwing so its connection is given back.
            if (response.code() >= 300 || body == null) {
                response.close();
                throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
            }
            // The second argument tells Picasso whether the bytes came from the cache.
            return new Response(body.byteStream(), response.cacheResponse() != null, body.contentLength());
        }

        @Override
        public void shutdown() {
            client.dispatcher().executorService().shutdown();
        }
    }
}
