package com.midavel.android.app_config;

import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Applies the settings to the {@link AppConfig}: at start the bundled ones only (the preset), and
 * once the site map is known the bundled ones merged with the server's, after which the
 * interface is set up.
 */
public class AppConfigInitializer {

    private final SliderContext activity;
    private final AppConfig appConfig;
    private final SplashScreenController splashController;
    /**
     * One thread, so server configs are applied one at a time in the order they are submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AppConfigInitializer(SliderContext activity, AppConfig appConfig, SplashScreenController splashController) {
        this.activity = activity;
        this.appConfig = appConfig;
        this.splashController = splashController;
    }

    /**
     * An empty server config leaves only the bundled settings. This runs on the calling thread.
     */
    public void applyAppPreset() {
        apply(new JSONObject(), Option.none());
    }

    /**
     * Resolves the settings on a worker thread, reporting progress (0..1) to onProgress, then
     * notifies the observers and calls setupInterface on the UI thread.
     */
    public void asyncApplyServerConfig(JSONObject serverConfig, @Nullable Fn.VoidUnary<Float> onProgress) {
        splashController.showProgressBar();
        // With no onProgress the callback stays null, and Option.option(null) gives none, so no
        // progress is reported.
        final ParameterResolver.ProgressCallback callback = onProgress == null ? null : onProgress::apply;
        executor.execute(() -> {
            try {
                apply(serverConfig, Option.option(callback));
            } catch (RuntimeException e) {
                Log.e(getClass().getSimpleName(), "server config not applied", e);
            }
            activity.runOnUiThread(() -> {
                splashController.setProgressColor(appConfig.controllerSettings.progressBarColor);
                activity.setupInterface();
            });
        });
    }

    /**
     * Synchronized so the preset on the UI thread and a server config on the worker never write
     * appConfig at the same time. Observers are notified inside the lock.
     */
    private synchronized void apply(JSONObject serverConfig, Option<ParameterResolver.ProgressCallback> callback) {
        // A fresh resolver each time: it keeps the bindings of one run in its fields.
        new ParameterResolver(activity).applyServerConfig(appConfig, serverConfig, callback);
        appConfig.notifyObservers();
    }
}
