package com.midavel.tools.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Puts the view into the parent, moving it from any other parent, and makes it visible.
     */
    public static void show(View view, ViewGroup parent) {
        // Already in this parent: only the visibility changes, and the view keeps its place among
        // the children.
        if (view.getParent() != parent) {
            // addView throws when the view still has a parent, so it is detached first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            parent.addView(view);
        }
        view.setVisibility(View.VISIBLE);
    }
}
