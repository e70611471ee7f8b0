package com.midavel.android.plugin;

import com.midavel.android.AppActivity;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON list pages opened from page JS. */
public class ListModule extends PluginModule {

	protected ListModule(CordovaPlugin plugin) {
		super(plugin);
	}

	/** List settings and URL as JsonListBuilder reads them; the list opens in the caller's navigator. */
	@JsAPI(version = 1)
	public void openList(JSONArray args) throws JSONException {
		final JSONObject params = new JSONObject(args.getString(0));
		final AppActivity activity = activity();
		final Option<WebViewFragment> parent = associatedFragment();
		// These are read on the calling thread before the hop to the UI thread. The lambda uses
		// only these captured values.
		final String level = associatedNavigator().getLevel();
		activity.runOnUiThread(() -> {
			try {
				new JsonListBuilder(params, activity, parent, level).createList().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/** {table_id}: open lists with that id reload their data. */
	@JsAPI(version = 1)
	public void clearCacheById(JSONArray args) throws JSONException {
		// A missing table_id gives an empty string.
		JsonListBuilder.clearCacheById(new JSONObject(args.getString(0)).optString("table_id"));
	}
}
