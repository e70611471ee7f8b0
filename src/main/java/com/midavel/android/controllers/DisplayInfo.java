/*
 * Captures the activity's display size in pixels and its density once at construction. Questions
 * about orientation, screen-size class, visible window frame and status bar height are answered by
 * reading the activity's resources and window on each call. Keyboard visibility, keyboard height
 * and orientation are volatile fields that callers push in through setters. Only orientation is
 * seeded at construction, from the current configuration.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class DisplayInfo {
    private final Activity activity;
    private int mWidth;
    private int mHeight;
    /**
     * Taken from the resources' metrics; width and height stay raw pixels and are never divided by
     * this factor.
     */
    private float scaleFactor;
    private volatile boolean keyboardOn;
    private volatile int keyboardHeight;
    private volatile int orientation;

    public DisplayInfo(final Activity activity) {
        this.activity = activity;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Width and height are read once here, so they keep their construction values after a
        // rotation; only the resource-based getters reflect later changes.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mHeight = displaymetrics.heightPixels;
        mWidth = displaymetrics.widthPixels;
        scaleFactor = activity.getResources().getDisplayMetrics().density;
        keyboardOn = false;
        orientation = isOrientationLandscape() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        keyboardHeight = 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int getPopupWidth() {
        // Leaves one ninth of the width as margin using integer division: a 1080-pixel width gives
        // 1080 - 120 = 960.
        return mWidth - (mWidth / 9);
    }

    public int getPopupHeight() {
        // Removes a quarter of the height: a 1920-pixel height gives 1920 - 480 = 1440.
        return mHeight - (mHeight / 4);
    }

    public Rect getAndroidSystemRect() {
        final Rect r = new Rect();
        // Fills the rect at call time with the part of the window not covered by system
        // decorations such as the status bar or an on-screen keyboard.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r;
    }

    public boolean isLarge() {
        final int sizeConfiguration = getScreenSizeConfiguration();
        return sizeConfiguration == Configuration.SCREENLAYOUT_SIZE_LARGE
                || sizeConfiguration == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isOrientationLandscape() {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isKeyboardOn() {
        return keyboardOn;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScreenSizeConfiguration() {
        // Masks out only the size bits of screenLayout, so other flags packed into the same int
        // cannot disturb the comparison in isLarge.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public void setKeyboardOn(final boolean keyboardOn) {
        this.keyboardOn = keyboardOn;
    }

    public void setKeyboardHeight(final int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own dimension by name; an identifier of 0 means it was not
        // found, and the method then returns 0.
        final int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
