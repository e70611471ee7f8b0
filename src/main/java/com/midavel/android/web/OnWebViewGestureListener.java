/*
 * Feeds each touch on a view to a gesture detector and reports a fling to onVerticalFling when its
 * vertical speed is greater than its horizontal speed; a tie or a mostly horizontal fling is not
 * reported.
 */
package com.midavel.android.web;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches of a web view and reports mostly vertical flings; the touches still reach
 * the web view.
 */
public abstract class OnWebViewGestureListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public OnWebViewGestureListener(Context context, android.webkit.WebView webView) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    onVerticalFling(velocityY);
                    return true;
                }
                return false;
            }
        });
    }

    public abstract void onVerticalFling(float velocityY);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the view still handles it.
        return false;
    }
}
