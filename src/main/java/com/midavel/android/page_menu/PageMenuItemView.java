/*
 * Builds one row of the page menu in code: a horizontal layout holding a single title text, which
 * update fills from a PageMenuItem and gives a pressed highlight and a click action.
 */
package com.midavel.android.page_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Root view of R.layout.page_menu_item: the item's name in its text colour. */
public class PageMenuItemView extends LinearLayout {

	private final TextView title;

	public PageMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Padding and minimum height are dp converted to pixels: at density 2 that is 32 px of
		// side padding and a 96 px minimum row height.
		final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
		title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Zero width with weight 1 lets the title take all the width left inside the padding.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * @param useNavigationBarColor the menu takes the navigation bar colour: a pressed row darkens
	 *                              it, otherwise it lightens the menu background
	 */
	public void update(PageMenuItem item, Runnable onClick, boolean useNavigationBarColor) {
		title.setText(item.name);
		title.setTextColor(item.textColor);
		// A new drawable is built on each call, so a reused row takes the highlight that matches
		// the current colour mode.
		StateListDrawable background = new StateListDrawable();
		// The pressed state must come before the empty state set, which matches every state; 0x33
		// alpha is about 20% black or white over the menu background.
		background.addState(new int[]{android.R.attr.state_pressed},
				new ColorDrawable(useNavigationBarColor ? Color.argb(0x33, 0, 0, 0) : Color.argb(0x33, 0xff, 0xff, 0xff)));
		background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		setBackground(background);
		// Replaces any earlier listener, so only the onClick from the last update runs.
		setOnClickListener(v -> onClick.run());
	}
}
