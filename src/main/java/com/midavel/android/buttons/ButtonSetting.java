package com.midavel.android.buttons;

import android.graphics.Bitmap;

import org.json.JSONObject;

/** How a native button looks and what its click does; read from a page's JSON or set in code. */
public class ButtonSetting {

	public enum Position {
		LEFT, RIGHT
	}

	/** SMALL: an icon (or its type word); WIDE: a text label. */
	public enum Format {
		SMALL, WIDE
	}

	public Position position = Position.RIGHT;
	public Format format = Format.SMALL;
	public String text;
	public String type;
	public Bitmap icon;
	public String jsCallback;
	public String action;
	public String eventName;
	public String badgeCode;

	/**
	 * Defaults: RIGHT, SMALL, every string and the icon null.
	 */
	public ButtonSetting() {
	}

	/** Keys: name, type, position ("left"|"right"), callback, action, eventName, badgeCode. */
	public ButtonSetting(JSONObject json) {
		text = optString(json, "name");
		type = optString(json, "type");
		// Anything but "left" in any case, including a missing key, gives RIGHT.
		position = "left".equalsIgnoreCase(json.optString("position")) ? Position.LEFT : Position.RIGHT;
		jsCallback = optString(json, "callback");
		action = optString(json, "action");
		eventName = optString(json, "eventName");
		badgeCode = optString(json, "badgeCode");
		// A non-empty name makes the button WIDE. The icon is never read from JSON and stays null
		// here.
		format = text != null ? Format.WIDE : Format.SMALL;
	}

	/** Null when the key is missing or empty. */
	private static String optString(JSONObject json, String key) {
		// The "" default turns a missing key into the same null as an empty value.
		String value = json.optString(key, "");
		return value.isEmpty() ? null : value;
	}
}
