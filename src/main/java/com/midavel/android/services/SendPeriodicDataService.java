package com.midavel.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.midavel.android.net.NetUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Started by the alarm JS sets up (startSendService): posts the extra "data", form-encoded
 * ("a=1&b=2"), to the extra "url", with the portal session's cookies.
 */
public class SendPeriodicDataService extends IntentService {

    private static final String TAG = "SendPeriodicDataService";

    public SendPeriodicDataService() {
        // The name of the worker thread; intents are handled one at a time on it.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent != null ? intent.getStringExtra("url") : null;
        // Without a url nothing is sent and nothing is logged.
        if (url == null || url.isEmpty()) {
            return;
        }
        final String data = intent.getStringExtra("data");
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data != null ? data : ""))
                .build();
        // execute() blocks, which is fine on the IntentService worker thread. try-with-resources
        // closes the response body.
        try (Response response = client().newCall(request).execute()) {
            Log.i(TAG, "sent to " + url + ": HTTP " + response.code());
        } catch (Exception e) {
            Log.w(TAG, "not sent to " + url, e);
        }
    }

    /**
     * A new client is built for each intent.
     */
    private OkHttpClient client() {
        try {
            return NetUtils.getOkHttpClientBuilder().build();
        } catch (NullPointerException notInitialized) {
            // Started by the alarm with no activity: NetUtils has not been set up in this process.
            NetUtils.initWithoutAccountStorage(this);
            return NetUtils.getOkHttpClientBuilder().build();
        }
    }
}
