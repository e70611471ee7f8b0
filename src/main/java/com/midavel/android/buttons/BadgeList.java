package com.midavel.android.buttons;

import com.midavel.android.plugin.JavascriptEventModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last counter set for each badge code; every change is posted as {@link BadgeButtonUpdated}. */
public class BadgeList {

	private static final Map<String, Integer> badges = new ConcurrentHashMap<>();

	public static void updateBadgeList(String badgeCode, int value) {
		// Stored before posting, so a listener reading getBadgeValue sees the new value.
		// ConcurrentHashMap rejects a null code with NullPointerException, and then nothing is
		// posted.
		badges.put(badgeCode, value);
		JavascriptEventModule.events.post(new BadgeButtonUpdated(badgeCode, value));
	}

	/** 0 for a code that was never set. */
	public static int getBadgeValue(String badgeCode) {
		// Checked first because ConcurrentHashMap.get throws on a null key.
		Integer value = badgeCode != null ? badges.get(badgeCode) : null;
		return value != null ? value : 0;
	}
}
