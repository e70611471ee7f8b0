/*
 * Builds one action bar button as a frame: a centred content view, either the bitmap icon or a
 * black text label, with a red rounded badge pinned to the top-end corner. The badge starts from
 * the counter BadgeList holds for the setting's badge code, and setBadgeCounter updates it later.
 * Clicks on the frame are fed into a subject that callers subscribe to through onButtonClicked.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.subjects.PublishSubject;

/** A button of the page's action bar: an icon, its type word or a text label, with a badge counter. */
public class ActionBarButton extends FrameLayout {

	public final ButtonSetting settings;

	/**
	 * As a PublishSubject, it passes on only clicks that happen after a subscriber joins; earlier
	 * clicks are not replayed.
	 */
	private final PublishSubject<View> onButtonClicked = PublishSubject.create();
	private final TextView badge;

	public ActionBarButton(Context context, ButtonSetting settings) {
		super(context);
		this.settings = settings;
		// Pixel size depends on screen density, for example 12 dp at density 2.0 is 24 px.
		final int padding = dp(12);

		final View content;
		if (settings.icon != null) {
			ImageView image = new ImageView(context);
			image.setImageDrawable(new BitmapDrawable(getResources(), settings.icon));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setPadding(padding, padding, padding, padding);
			content = image;
		} else {
			TextView label = new TextView(context);
			// The label falls back from text to the type word, then to an empty string when both
			// are null.
			label.setText(settings.text != null ? settings.text : settings.type != null ? settings.type : "");
			label.setTextColor(Color.BLACK);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.format == ButtonSetting.Format.WIDE ? 16 : 14);
			label.setGravity(Gravity.CENTER);
			label.setPadding(padding, 0, padding, 0);
			content = label;
		}
		// SMALL content gets a fixed 48 dp square-ish touch width; WIDE grows with its label.
		addView(content, new LayoutParams(settings.format == ButtonSetting.Format.WIDE ? LayoutParams.WRAP_CONTENT : dp(48),
				LayoutParams.MATCH_PARENT, Gravity.CENTER));

		badge = new TextView(context);
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badge.setGravity(Gravity.CENTER);
		badge.setMinWidth(dp(16));
		badge.setPadding(dp(3), 0, dp(3), 0);
		GradientDrawable badgeBackground = new GradientDrawable();
		badgeBackground.setColor(Color.RED);
		badgeBackground.setCornerRadius(dp(8));
		badge.setBackground(badgeBackground);
		// Hidden until a positive counter arrives, so zero never shows a "0" bubble.
		badge.setVisibility(GONE);
		addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));

		setOnClickListener(onButtonClicked::onNext);
		// A null or never-set badge code yields 0, which keeps the badge hidden.
		setBadgeCounter(BadgeList.getBadgeValue(settings.badgeCode));
	}

	/** Clicks while the internal listener is set; a listener set by the caller replaces it. */
	public Observable<View> onButtonClicked() {
		return onButtonClicked;
	}

	/** Hidden at 0; counts above 99 show as 99+. */
	public void setBadgeCounter(int counter) {
		// 150 shows as "99+"; zero and negative counters both hide the badge.
		badge.setText(counter > 99 ? "99+" : String.valueOf(counter));
		badge.setVisibility(counter > 0 ? VISIBLE : GONE);
	}

	private int dp(int value) {
		// Rounds the scaled float, for example 3 dp at density 1.5 gives 4.5 and rounds to 5 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
