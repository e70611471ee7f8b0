/*
 * A FrameLayout that forces its measured size to a width-to-height ratio read from the aspectRatio
 * XML attribute. Constructors that receive attributes read the ratio once. onMeasure then fits the
 * largest box of that ratio inside the incoming constraints and passes both sides to FrameLayout
 * as exact specs, so children lay out inside the corrected box.
 */
package com.midavel.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.midavel.android.R;

public class AspectRatioLayout extends FrameLayout {
	/**
	 * Used when the attribute is absent, and kept by the code-only constructor, which never reads
	 * attributes.
	 */
	private static final float ASPECT_RATIO_DEFAULT_VALUE = 1.0f;
	private float aspectRatio = ASPECT_RATIO_DEFAULT_VALUE;

	public AspectRatioLayout(@NonNull final Context context) {
		super(context);
	}

	public AspectRatioLayout(@NonNull final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
		setAspectRatioFromAttributes(context, attrs);
	}

	public AspectRatioLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setAspectRatioFromAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AspectRatioLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setAspectRatioFromAttributes(context, attrs);
	}

	/**
	 * Resolves the ratio against the theme with no default style attribute or resource. The
	 * finally block recycles the TypedArray even if reading throws.
	 */
	private void setAspectRatioFromAttributes(@NonNull final Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout, 0, 0);
		try {
			aspectRatio = a.getFloat(R.styleable.AspectRatioLayout_aspectRatio, ASPECT_RATIO_DEFAULT_VALUE);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		// UNSPECIFIED counts as unbounded, so the other dimension ends up deciding the size.
		int initialWidth = modeWidth == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

		final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int initialHeight = modeHeight == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

		final int widthResult;
		final int heightResult;

		// With both sides exact, width is capped by height times ratio. For example, 400x300 with
		// ratio 2 gives width min(400, 600) = 400 and height 200, so the box can be smaller than
		// the parent demanded.
		if (modeHeight == MeasureSpec.EXACTLY && modeWidth == MeasureSpec.EXACTLY) {
			widthResult = (int) Math.min(initialWidth, initialHeight * aspectRatio);
			heightResult = (int) (widthResult / aspectRatio);
		} else if (modeHeight == MeasureSpec.EXACTLY) {
			// Only the height is fixed here, so this takes the same path as the both-exact case.
			widthResult = (int) Math.min(initialWidth, initialHeight * aspectRatio);
			heightResult = (int) (widthResult / aspectRatio);
		} else if (modeWidth == MeasureSpec.EXACTLY) {
			// Only the width is fixed, so the height is capped instead. Width 300, ratio 1.5 and
			// AT_MOST height 150 give height min(150, 200) = 150 and width 225.
			heightResult = (int) Math.min(initialHeight, initialWidth / aspectRatio);
			widthResult = (int) (heightResult * aspectRatio);
		} else {
			// With neither side exact, the side that binds first wins. AT_MOST 500x200 with ratio
			// 2 gives 500 > 400, so width 400 and height 200.
			if (initialWidth > initialHeight * aspectRatio) {
				widthResult = (int) (initialHeight * aspectRatio);
				heightResult = initialHeight;
			} else {
				widthResult = initialWidth;
				heightResult = (int) (initialWidth / aspectRatio);
			}
		}

		// Both results go in as EXACTLY, so FrameLayout measures its children against the adjusted
		// box and records it as this view's size. The int casts above truncate toward zero.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(widthResult, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(heightResult, MeasureSpec.EXACTLY)
		);
	}
}
