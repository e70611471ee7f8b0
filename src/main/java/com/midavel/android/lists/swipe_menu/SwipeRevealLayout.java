package com.midavel.android.lists.swipe_menu;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row whose main view (the last child) slides left to reveal the view behind it (the
 * first child, the row's actions). On release it snaps open when pulled past half of the actions'
 * width, otherwise closed.
 */
public class SwipeRevealLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return getChildCount() > 1 && child == mainView();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-revealWidth(), Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return revealWidth();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                boolean open = -child.getLeft() > revealWidth() / 2 || xvel < -1000;
                dragHelper.settleCapturedViewAt(open ? -revealWidth() : 0, child.getTop());
                postInvalidateOnAnimation();
            }
        });
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    /** Slides the main view back over the actions. */
    public void close() {
        if (getChildCount() > 1 && dragHelper.smoothSlideViewTo(mainView(), 0, mainView().getTop()))
            postInvalidateOnAnimation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            postInvalidateOnAnimation();
    }
}
