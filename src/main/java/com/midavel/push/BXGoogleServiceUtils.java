/*
 * Asks Google Play services whether they are usable with the given activity, turning the status
 * code into a boolean.
 */
package com.midavel.push;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BXGoogleServiceUtils {

    private BXGoogleServiceUtils() {
    }

    /** Whether Google Play services, which deliver the pushes, are usable on this device. */
    public static boolean checkPlayServices(Activity activity) {
        final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Every status but SUCCESS, even one the user could resolve, gives false after logging the
        // code.
        if (result != ConnectionResult.SUCCESS) {
            Log.w("BXGoogleServiceUtils", "Google Play services unavailable: " + result);
            return false;
        }
        return true;
    }
}
