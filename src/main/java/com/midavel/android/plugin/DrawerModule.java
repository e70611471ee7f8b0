/*
 * JS actions that open the left or right drawer or close both; each ignores its arguments and
 * calls the activity's drawer controller.
 */
package com.midavel.android.plugin;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/** Actions of the side drawers (the left and right menu pages). */
public class DrawerModule extends PluginModule {

	protected DrawerModule(CordovaPlugin plugin) {
		super(plugin);
	}

	@JsAPI(version = 1)
	public void openLeft(JSONArray args) {
		activity().drawerController.openLeft();
	}

	@JsAPI(version = 1)
	public void openRight(JSONArray args) {
		activity().drawerController.openRight();
	}

	@JsAPI(version = 1)
	public void closeDrawers(JSONArray args) {
		activity().drawerController.closeDrawers();
	}
}
