/*
 * Wraps the JSON params of one popup notification. Each getter reads its field, with a default, on
 * every call. The display parent is set from outside. The view is built once from the message and
 * colours and then reused.
 */
package com.midavel.android.popup_notifications;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

/**
 * An in-page popup notification from the params of the notificationBar action: {id, groupId,
 * message, color, textColor, autoHideTimeout (ms, 0 = stays), hideOnTap, isGlobal, onTap,
 * onHideAfter, extra} plus "owner", the fragment of the page that created it.
 */
public class PopupNotification {
	/**
	 * Used as the Context for the view and its resources.
	 */
	private final SliderContext activity;
	private final JSONObject params;
	/**
	 * Null until getNotificationView first runs.
	 */
	private View notificationView;
	private WebViewFragment displayParent;

	public PopupNotification(SliderContext activity, JSONObject params) {
		this.activity = activity;
		this.params = params;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getId() {
		return params.optString("id", "");
	}

	public String getGroupId() {
		// Notifications without a group fall into "common".
		return params.optString("groupId", "common");
	}

	public Object getOwner() {
		return params.opt("owner");
	}

	public Object getExtra() {
		return params.opt("extra");
	}

	public boolean isGlobal() {
		// An absent isGlobal counts as "NO" and an absent hideOnTap below counts as "YES"; both
		// strings go through yesOrTrue.
		return com.midavel.tools.Utils.yesOrTrue(params.optString("isGlobal", "NO"));
	}

	public boolean isHideOnTap() {
		return com.midavel.tools.Utils.yesOrTrue(params.optString("hideOnTap", "YES"));
	}

	public long getAutoHideTimeout() {
		// A missing or non-numeric value gives 0, which the class docs treat as staying shown.
		return params.optLong("autoHideTimeout", 0);
	}

	public String getOnTap() {
		return params.optString("onTap", "");
	}

	public String getOnHideAfter() {
		return params.optString("onHideAfter", "");
	}

	public WebViewFragment getDisplayParent() {
		return displayParent;
	}

	public void setDisplayParent(WebViewFragment displayParent) {
		this.displayParent = displayParent;
	}

	/** Built on first use: the message on the notification's colour. */
	public synchronized View getNotificationView() {
		// Synchronized, so two first calls from different threads build only one view.
		if (notificationView == null) {
			TextView view = new TextView(activity);
			// 12 dp of padding on every side, e.g. 36 px at density 3.
			final int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			view.setText(params.optString("message", ""));
			// An absent or unparsable textColor gives white; an absent or unparsable color gives
			// dark grey at 0xE6 alpha, about 90% opaque.
			view.setTextColor(Utils.parseColor(params.optString("textColor", "")).getOrElse(Color.WHITE));
			view.setBackgroundColor(Utils.parseColor(params.optString("color", "")).getOrElse(Color.argb(0xE6, 0x33, 0x33, 0x33)));
			// Takes the full width of the container it is added to and the height of its text.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			notificationView = view;
		}
		return notificationView;
	}
}
