package com.midavel.android.page_menu;

import android.graphics.Color;

import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/** A row of the page menu: {name, textColor, callback | url}. */
public class PageMenuItem {
	public final JSONObject json;
	public final String name;
	public final int textColor;
	/** A JS callback id, run on tap; wins over linkUrl. */
	public final Option<String> jsCallback;
	/** A page opened on tap. */
	public final Option<String> linkUrl;

	public PageMenuItem(AppConfig appConfig, JSONObject json) {
		this.json = json;
		this.name = json.optString("name", "");
		// A missing or unparsable color falls back to white.
		this.textColor = Utils.parseColor(json.optString("textColor", "")).getOrElse(Color.WHITE);
		// An empty callback or url counts as absent, so such a row does nothing when tapped.
		this.jsCallback = JsonUtils.optString(json, "callback").filter(s -> !s.isEmpty());
		this.linkUrl = JsonUtils.optString(json, "url").filter(s -> !s.isEmpty());
	}
}
