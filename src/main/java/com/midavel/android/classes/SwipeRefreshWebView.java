/*
 * Pull-to-refresh layout that intercepts touches only while its attached view is at the top. It
 * can also move itself alongside a sliding panel, either as a translationY animator added to a
 * caller's set or by animating its own top margin. Both use the same resource-defined duration.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.midavel.android.R;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class SwipeRefreshWebView extends SwipeRefreshLayout {
    /**
     * Read once from resources during construction and shared by both animations.
     */
    private final int animationDuration = getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);

    private View view;

    public SwipeRefreshWebView(Context context) {
        this(context, null);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return view != null && !view.canScrollVertically(-1) && super.onInterceptTouchEvent(ev);
    }

    public AnimatorSet addAnimatorToSlidingPanel(AnimatorSet animatorSet, float value) {
        // The translation animator is added to the caller's set with ExpoEaseOut easing and the
        // shared duration. The caller must start the set. value is the target translationY in
        // pixels.
        animatorSet
                .playTogether(Glider.glide(Skill.ExpoEaseOut, animationDuration,
                        ObjectAnimator.ofFloat(this, "translationY", (value)))
                );

        return animatorSet;
    }

    public void slideContentView(final int contentAnimationValue) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                // The top margin grows linearly from 0 to contentAnimationValue, e.g. 200 at
                // interpolatedTime 0.5 gives 100. The layout params must be MarginLayoutParams or
                // the cast throws ClassCastException.
                layoutParams.topMargin = (int) (contentAnimationValue * interpolatedTime);
                setLayoutParams(layoutParams);
            }
        };
        animation.setDuration(animationDuration);
        startAnimation(animation);
    }
}
