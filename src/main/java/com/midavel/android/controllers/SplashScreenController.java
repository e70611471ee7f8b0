/*
 * Controls a full-screen splash layer and a smaller popup loader found in the activity's topmost
 * root view, showing, hiding and relabelling them. The context is cast both to Activity and to
 * SliderContext, so it must be both. Visibility changes go through runOnUiThread, while text and
 * colour changes are posted to the text view's queue and run on the UI thread in posting order.
 * The splash image is picked by orientation at construction and picked again on every
 * configuration change event.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.tools.view.BitrixProgressBar;

/**
 * Класс по управлению используемыми splash screen в приложении.
 */
public class SplashScreenController {

    private final Context context;
    private final View topmostView;
    private ViewGroup splashScreenView;
    private ImageView mImage;
    private BitrixProgressBar mProgress;
    private TextView mText;
    private TextView mPopupProgressText;
    private ViewGroup mPopupProgressContainer;

    public SplashScreenController(final Context context) {
        this.context = context;
        final SliderContext sliderContext = (SliderContext) context;
        // All views are looked up under this root, so the splash and loader must be in the topmost
        // view's hierarchy; the popup container may be absent and is null-checked wherever it is
        // used.
        topmostView = sliderContext.topmost().getRootView();

        splashScreenView = topmostView.findViewById(R.id.splash_screen);
        mImage = topmostView.findViewById(R.id.splash);
        mProgress = topmostView.findViewById(R.id.splashProgress);
        mText = topmostView.findViewById(R.id.splashText);
        mPopupProgressText = topmostView.findViewById(R.id.loadingText);
        mPopupProgressContainer = topmostView.findViewById(R.id.popupProgressContainer);

        mProgress.setColor(Color.WHITE);
        mImage.setImageResource(getBackgroundResourceId());

        if (mPopupProgressContainer != null) {
            // The listener returns false, leaving every touch to the container's normal handling.
            mPopupProgressContainer.setOnTouchListener((v, event) -> false);
        }

        sliderContext.onConfigurationChanged()
                .onBackpressureDrop()
                .subscribe((configuration -> rebuild()));
    }

    public void showPopupLoader(final String text) {
        // Visibility is checked before posting, so two quick calls can both post; the text falls
        // back to the loading string when null or empty. A layout without the container shows none.
        if (mPopupProgressContainer != null && mPopupProgressContainer.getVisibility() == View.GONE) {
            ((Activity)context).runOnUiThread(() -> {
                if (mPopupProgressContainer != null) {
                    mPopupProgressContainer.setVisibility(View.VISIBLE);
                    mPopupProgressText.setText((text != null && !text.isEmpty()) ? text : context.getString(R.string.loading_webview));
                }
            });
        }
    }

    public void setPopupLoaderText(final String text) {
        ((Activity)context).runOnUiThread(() -> {
            if (mPopupProgressContainer != null) {
                mPopupProgressText.setText(text);
            }
        });
    }

    public void hidePopupLoader() {
        // Skipped unless the container is visible at call time, mirroring the GONE check in
        // showPopupLoader.
        if (mPopupProgressContainer != null && mPopupProgressContainer.getVisibility() == View.VISIBLE) {
            ((Activity)context).runOnUiThread(() -> {
                if (mPopupProgressContainer != null) {
                    mPopupProgressContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    public void show() {
        // Each show resets text and progress to invisible, so setText and showProgressBar must be
        // called after show to reveal them again.
        if (!isShow()) {
            ((Activity) context).runOnUiThread(() -> {
				mText.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
                splashScreenView.setVisibility(View.VISIBLE);
			});
        }
    }

    /**
     * Unlike show, this posts whether or not the splash is currently visible.
     */
    public void hide() {
        ((Activity)context).runOnUiThread(() -> splashScreenView.setVisibility(View.GONE));
    }

    private void rebuild() {
        ((Activity) context).runOnUiThread(() -> mImage.setImageResource(getBackgroundResourceId()));
    }

    @DrawableRes
    private int getBackgroundResourceId() {
        // Creates a short-lived DisplayInfo only to read the current orientation from the
        // resources.
        return (new DisplayInfo((Activity)context).isOrientationLandscape()) ? R.drawable.default_landscape_2x : R.drawable.default_portrait_2x;
    }

	public boolean isShow() {
        return splashScreenView.getVisibility() == View.VISIBLE;
    }

    public void setText(@StringRes final int resId) {
        mText.post(() -> {
			mText.setText(resId);
        });
        // animateText posts to the same view after the text update, so the new text is in place
        // before it becomes visible.
        animateText();
    }


    public void setText(final String text) {
        mText.post(() -> {
			mText.setText(text);
        });
        animateText();
    }

    public void setProgressColor(int color) {
        // Text colour and progress colour change together in one posted step, keeping them
        // matched.
        mText.post(() -> {
			mText.setTextColor(color);
			mProgress.setColor(color);
		});
    }

    private void animateText() {
        mText.post(() -> {
			if(mText.getVisibility() != View.VISIBLE) {
				mText.setVisibility(View.VISIBLE);
			}

			// The fade-in runs only while alpha is below 1; at full alpha the text just appears
			// without animation.
			if (mText.getAlpha() < 1f) {
				mText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein_slow));
			}
		});
    }

    public void showProgressBar() {
        ((Activity)context).runOnUiThread(() -> mProgress.setVisibility(View.VISIBLE));
    }
}
