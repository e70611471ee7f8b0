/*
 * Pull-to-refresh layout that lets a refresh gesture start only while its attached view is
 * scrolled to the very top.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeRefreshListView extends SwipeRefreshLayout {
    private View view;

    public SwipeRefreshListView(Context context) {
        super(context);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no view set it never intercepts. canScrollVertically(-1) is true while the content
        // can still scroll up, which also blocks interception.
        return view != null && !view.canScrollVertically(-1) && super.onInterceptTouchEvent(ev);
    }
}
