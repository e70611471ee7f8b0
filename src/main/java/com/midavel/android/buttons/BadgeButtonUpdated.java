package com.midavel.android.buttons;

/** Posted on JavascriptEventModule.events when the counter of a badge code changes. */
public class BadgeButtonUpdated {
	public final String badgeCode;
	public final int badgeValue;

	/**
	 * The value is carried as given, with no clamping; 150 stays 150.
	 */
	public BadgeButtonUpdated(String badgeCode, int badgeValue) {
		this.badgeCode = badgeCode;
		this.badgeValue = badgeValue;
	}
}
