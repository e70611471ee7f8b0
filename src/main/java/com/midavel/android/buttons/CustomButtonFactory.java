package com.midavel.android.buttons;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.AppActivity;

/** Builds the native buttons that pages describe with {@link ButtonSetting}s. */
public class CustomButtonFactory {

	private final AppActivity activity;

	public CustomButtonFactory(AppActivity activity) {
		this.activity = activity;
	}

	/**
	 * The button keeps this very setting object as its settings field; nothing is copied.
	 */
	public ActionBarButton getButtonFromSettings(ButtonSetting setting) {
		return new ActionBarButton(activity, setting);
	}

	/**
	 * A label with the icon above it; it takes no clicks itself, the panel's container does.
	 */
	public View getSlidingPanelButton(ButtonSetting setting) {
		TextView button = new TextView(activity);
		// Same text fallback as the action bar label: name, then type, then an empty string.
		button.setText(setting.text != null ? setting.text : setting.type != null ? setting.type : "");
		button.setTextColor(Color.BLACK);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setGravity(Gravity.CENTER);
		if (setting.icon != null) {
			// The second argument places the icon above the text, at the bitmap's own size.
			button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(activity.getResources(), setting.icon), null, null);
		}
		// Not clickable, so taps reach the panel's container.
		button.setClickable(false);
		return button;
	}
}
