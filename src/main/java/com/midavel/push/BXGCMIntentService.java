package com.midavel.push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Registers for pushes at start: gets the device's push token and keeps it under the "token"
 * preference, which JS reads. A token that changes later arrives through
 * {@link BXGCMListenerService#onNewToken}.
 */
public class BXGCMIntentService extends IntentService {

    public BXGCMIntentService() {
        super("BXGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Tasks.await blocks until the token task ends, so this must stay off the main thread;
            // IntentService runs onHandleIntent on its own worker thread.
            final String token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
            if (token != null) {
                // A null token leaves any earlier stored token in place.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
            }
        } catch (Exception e) {
            // On any failure, interruption included, nothing is stored and this call does not
            // retry.
            Log.w("BXGCMIntentService", "no push token", e);
        }
    }
}
