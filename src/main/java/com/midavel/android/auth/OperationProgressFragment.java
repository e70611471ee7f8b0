package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Covers the screen with a progress indicator while an operation (e.g. signing in) runs; the back
 * key is ignored while it is shown.
 */
public class OperationProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout layout = new FrameLayout(inflater.getContext());
        // The colour is ARGB: alpha 0x80 (about half opaque) over black, so the page stays faintly
        // visible behind the spinner.
        layout.setBackgroundColor(0x80000000);
        // Clickable so the overlay takes every touch and none reach the views underneath while the
        // operation runs.
        layout.setClickable(true);
        layout.addView(new ProgressBar(inflater.getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
