/*
 * Counts launches in private preferences and shows a rating dialog once both a launch count and an
 * age since the first launch are reached. Each call to appLaunched stores the updated count before
 * checking, and a stored flag stops all further counting and prompts.
 */
package com.midavel.android.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.midavel.android.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app in the store once it has been used for a while: from the tenth
 * launch, five days after the first. "Yes" opens the store page, "No" never asks again, cancelling
 * asks again after as many launches more.
 */
public class Appirater {

    private static final String PREFS = "appirater";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "firstLaunch";
    private static final String DONE = "done";

    static final int LAUNCHES_UNTIL_PROMPT = 10;
    static final long DAYS_UNTIL_PROMPT = 5;

    private Appirater() {
    }

    public static void appLaunched(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(DONE, false)) {
            return;
        }
        final long now = System.currentTimeMillis();
        // On the very first call nothing is stored, so the current time becomes the first launch
        // time.
        final long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        final int launches = prefs.getInt(LAUNCHES, 0) + 1;
        // Saved before the check so the count survives even when the dialog is shown and
        // dismissed.
        prefs.edit().putLong(FIRST_LAUNCH, firstLaunch).putInt(LAUNCHES, launches).apply();

        // Both limits must hold: a tenth launch on day three shows nothing, and the next launch
        // after day five shows the dialog.
        if (launches >= LAUNCHES_UNTIL_PROMPT && now - firstLaunch >= TimeUnit.DAYS.toMillis(DAYS_UNTIL_PROMPT)) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(Activity activity, SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("Would you like to rate " + activity.getString(R.string.app_name) + "?")
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Marked done before opening the store, so returning from it does not ask
                    // again.
                    prefs.edit().putBoolean(DONE, true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // Used when no app handles the store's own scheme, so the page opens in a
                        // browser instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.nope, (dialog, which) -> prefs.edit().putBoolean(DONE, true).apply())
                .setNeutralButton(R.string.cancel, (dialog, which) -> prefs.edit().putInt(LAUNCHES, 0).apply())
                .show();
    }
}
