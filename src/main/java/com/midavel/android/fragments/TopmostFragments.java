package com.midavel.android.fragments;

import android.support.v4.app.Fragment;

import com.midavel.android.AppActivity;
import com.midavel.android.context.SliderContext;

/**
 * Fragments shown above every page of the activity.
 */
public class TopmostFragments {

    // whether a fragment of the class is shown in the running activity
    public static boolean isShowing(Class<?> fragmentClass) {
        // The running activity, or null when there is none.
        final AppActivity activity = SliderContext.instance;
        // A destroyed fragment manager is not queried; the answer is just false.
        if (activity == null || activity.getSupportFragmentManager().isDestroyed())
            return false;
        // Subclasses of fragmentClass count too, but only when added and not hidden.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragmentClass.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden())
                return true;
        return false;
    }
}
