package com.midavel.tools.okhttp;

import android.util.Log;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds common interceptors to an OkHttp client builder.
 */
public class AdvancedOkHttpClientBuilder {

    private final OkHttpClient.Builder builder;

    public AdvancedOkHttpClientBuilder(OkHttpClient.Builder builder) {
        this.builder = builder;
    }

    /**
     * Sends HTTP basic credentials with every request that has no Authorization header.
     */
    public AdvancedOkHttpClientBuilder basicAuthorization(String login, String password) {
        // Encoded once; every request reuses the same header value.
        final String credential = Credentials.basic(login, password);
        builder.addInterceptor(chain -> {
            final Request request = chain.request();
            // An Authorization header the caller set wins over these credentials.
            if (request.header("Authorization") != null) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder().header("Authorization", credential).build());
        });
        return this;
    }

    /**
     * Reports the download progress of every response body.
     */
    public AdvancedOkHttpClientBuilder downloadProgress(ProgressResponseBody.ProgressListener listener) {
        // Network interceptors are skipped for responses served from the cache, so only bodies
        // read from the network report progress.
        builder.addNetworkInterceptor(chain -> {
            final Response response = chain.proceed(chain.request());
            return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
        });
        return this;
    }

    /**
     * Shows the client's traffic to the debugger of the named JS context. The debug bridge is not
     * part of this build: each exchange is written to the log under the context's name.
     */
    public AdvancedOkHttpClientBuilder jsContextDebugger(String debuggerName) {
        final String tag = "JsContext:" + debuggerName;
        // This logs each network exchange, each followed redirect included, and no cache hits.
        builder.addNetworkInterceptor(chain -> {
            final Request request = chain.request();
            final Response response = chain.proceed(request);
            Log.d(tag, request.method() + " " + request.url() + " -> " + response.code());
            return response;
        });
        return this;
    }

    /**
     * This is the wrapped builder itself, so changes to it reach every later build().
     */
    public OkHttpClient.Builder defaultBuilder() {
        return builder;
    }

    public OkHttpClient build() {
        return builder.build();
    }
}
