/*
 * Holds the app's look and behaviour settings as nested objects whose annotated fields are filled
 * by reflection, and lets observers learn when a fresh set of values has been applied. Static
 * helpers turn the colour, image name and fill mode values into drawables and fill modes for
 * views. Defaults given here stay in place for any value that no source names.
 */
package com.midavel.android.app_config;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.midavel.android.controllers.DisplayInfo;
import com.midavel.tools.graphics.BackgroundDrawable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's look and behaviour settings. {@link ParameterResolver} fills the {@link Param} fields
 * from the bundled settings (res/raw/base_settings, res/raw/app_settings) and the server's, all
 * read under the root key "config"; a value missing everywhere keeps the default given here.
 */
public class AppConfig {

    /**
     * Called each time a settings run has been applied, on the thread that ran it.
     */
    public interface ConfigurationObserver {
        void onAppConfigChanged();
    }

    public static class Slider {
        @Param(name = "enableLeft")
        public boolean enableLeft;
        @Param(name = "enableRight")
        public boolean enableRight;
    }

    /**
     * Files and pages for offline use, with the launch mode that chooses between them.
     */
    public static class Offline {
        /** "online_only", "offline_only" or "mixed" (OfflineManager.setLaunchMode). */
        @Param(name = "launchMode")
        public String launchMode = "";
        @Param(name = "main")
        public String main = "";
        @Param(name = "left")
        public String left = "";
        @Param(name = "right")
        public String right = "";
        @Param(name = "changeMark")
        public String changeMark = "";
        /** Local file path -> URL to download it from. */
        @Param(name = "fileList", valueClass = String.class)
        public Dictionary fileList = new Dictionary();
    }

    /**
     * Colours and images of the controller's bars, main area and loading screen.
     */
    public static class ControllerSettings {

        public static class NavigationBarBackground {
            /**
             * Color as valueClass makes the resolver parse colour text such as "#FF0000" into the
             * int field, not read it as a plain number.
             */
            @Param(name = "color", valueClass = Color.class)
            public int color = Color.WHITE;
            @Param(name = "image")
            public String image = "";
            @Param(name = "imageLarge")
            public String imageLarge = "";
        }

        public static class MainBackground {
            @Param(name = "color", valueClass = Color.class)
            public int color = Color.WHITE;
            @Param(name = "image")
            public String image = "";
            @Param(name = "imageLandscape")
            public String imageLandscape = "";
            @Param(name = "fillMode")
            public String fillMode = "";
        }

        public static class LoadingBackground {
            @Param(name = "color", valueClass = Color.class)
            public int color = Color.WHITE;
            @Param(name = "image")
            public String image = "";
            @Param(name = "imageLandscape")
            public String imageLandscape = "";
            @Param(name = "fillMode")
            public String fillMode = "";
        }

        @Param(name = "progressBarColor", valueClass = Color.class)
        public int progressBarColor = Color.GRAY;
        @Param(name = "navigationBarBackground")
        public NavigationBarBackground navigationBarBackground = new NavigationBarBackground();
        @Param(name = "mainBackground")
        public MainBackground mainBackground = new MainBackground();
        @Param(name = "loadingBackground")
        public LoadingBackground loadingBackground = new LoadingBackground();
    }

    public static class PullDown {
        /** Comma-separated colours of the pull-to-refresh arrow. */
        @Param(name = "arrowColor")
        public String arrowColor = "";
    }

    public static class SlidingPanel {

        public static class Background {
            @Param(name = "color", valueClass = Color.class)
            public int color = Color.WHITE;
            @Param(name = "image")
            public String image = "";
            @Param(name = "imageLarge")
            public String imageLarge = "";
        }

        @Param(name = "background")
        public Background background = new Background();
    }

    /**
     * Has no initializer, so the field stays null until a value or the adapter default is written.
     */
    public static class NativeInputPanel {
        /** A drawable name (bundled settings) or a URL (server settings). */
        @Param(name = "submitButtonIcon", hasDefaultValue = true)
        public Bitmap submitButtonIcon;
    }

    /**
     * Each nested object is created here so the resolver can write into its fields; replacing one
     * with null would leave nothing to write into.
     */
    @Param(name = "slider")
    public Slider slider = new Slider();
    @Param(name = "offline")
    public Offline offline = new Offline();
    @Param(name = "controllerSettings")
    public ControllerSettings controllerSettings = new ControllerSettings();
    @Param(name = "pullDown")
    public PullDown pullDown = new PullDown();
    @Param(name = "slidingPanel")
    public SlidingPanel slidingPanel = new SlidingPanel();
    @Param(name = "nativeInputPanel")
    public NativeInputPanel nativeInputPanel = new NativeInputPanel();

    /**
     * A copy-on-write set ignores a second registration of the same observer and lets
     * notifyObservers iterate over a snapshot, so an observer may unregister itself from its
     * callback, and registration on the UI thread need not block notification from the settings
     * worker thread.
     */
    private final Set<ConfigurationObserver> observers = new CopyOnWriteArraySet<>();

    public void registerConfigurationObserver(ConfigurationObserver observer) {
        observers.add(observer);
    }

    public void unregisterConfigurationObserver(ConfigurationObserver observer) {
        observers.remove(observer);
    }

    /**
     * Package-private so only the settings code triggers it; callbacks run on the caller's thread,
     * which for server settings is a worker thread, so observers that touch views must post to the
     * UI thread themselves.
     */
    void notifyObservers() {
        for (ConfigurationObserver observer : observers) {
            observer.onAppConfigChanged();
        }
    }

    /** The image named for large screens on a large screen, else the plain one, over the colour. */
    public static Drawable createBackgroundConsideringLargeScreens(Activity activity, int color, String image, String imageLarge) {
        // On a large screen with an empty or null imageLarge the plain image is used, so only one
        // image needs to be set.
        final boolean large = new DisplayInfo(activity).isLarge() && imageLarge != null && !imageLarge.isEmpty();
        return createBackground(activity, color, large ? imageLarge : image);
    }

    /** The landscape image in landscape orientation, else the plain one, over the colour. */
    public static Drawable createBackgroundConsideringLandscapeOrientation(Context context, int color, String image, String imageLandscape) {
        // In landscape with an empty or null imageLandscape the plain image is used, the same
        // fallback as for large screens.
        final boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && imageLandscape != null && !imageLandscape.isEmpty();
        return createBackground(context, color, landscape ? imageLandscape : image);
    }

    /**
     * Matches the enum names ignoring case, so "center" and "CENTER" both match; null, empty or
     * unknown text falls through to STRETCH.
     */
    public static BackgroundDrawable.FillMode getBackgroundFillMode(String fillMode) {
        for (BackgroundDrawable.FillMode mode : BackgroundDrawable.FillMode.values()) {
            if (mode.name().equalsIgnoreCase(fillMode)) {
                return mode;
            }
        }
        return BackgroundDrawable.FillMode.STRETCH;
    }

    /**
     * Looks the image up as a drawable resource name in the app's package; an id of 0 means no
     * such resource.
     */
    private static Drawable createBackground(Context context, int color, String imageName) {
        if (imageName != null && !imageName.isEmpty()) {
            final int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            if (id != 0) {
                // The decoder returns null for a resource it cannot read, which also falls through
                // to the colour.
                final Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(context.getResources(), id);
                if (bitmap != null) {
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
            }
        }
        // The colour is used only when no bitmap results from the name, so it is not drawn under
        // an image.
        return new ColorDrawable(color);
    }
}
