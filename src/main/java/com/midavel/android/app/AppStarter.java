package com.midavel.android.app;

import android.util.Log;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.tools.functional.Fn;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the app from the portal's app map: builds the {@link SiteMap}, keeps it in the
 * preferences (the default page reads it there), creates the JS component manager for the portal
 * and hands the site map to {@link AppActivity#startApp}.
 */
public class AppStarter {

    private final SliderContext activity;

    public AppStarter(SliderContext activity) {
        this.activity = activity;
    }

    /**
     * The callback always gets the status, also for FAILED and INVALID. Only SUCCESS saves the
     * map, creates the component manager and starts the app, all before the callback runs.
     */
    public void execute(URL server, JSONObject appmap, Fn.VoidUnary<SiteMap.Status> callback) {
        final SiteMap siteMap = new SiteMap(server, appmap);
        final SiteMap.Status status = siteMap.getStatus();
        if (status == SiteMap.Status.SUCCESS) {
            try {
                // A failed save is only logged. The app still starts from the map held in memory.
                activity.mPref.saveSiteMap(siteMap);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "site map not saved", e);
            }
            ((App) activity.getApplicationContext()).createJSComponentManager(
                    server.getProtocol() + "://" + server.getAuthority(), siteMap.getUserId());
            ((AppActivity) activity).startApp(siteMap);
        }
        // On SUCCESS this runs after startApp has been called.
        callback.apply(status);
    }
}
