package com.midavel.android.plugin;

import android.app.Activity;

import com.midavel.android.App;
import com.midavel.android.events.Herald;
import com.midavel.android.jscore.component.JSComponentManager;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom JS events between native code and pages: {@link JsCustomEvent}s go to every page,
 * {@link JsCustomEventSubscribed} ones only to pages that subscribed to their name through
 * {@link #addCustomEvent}. Pages raise events with {@link #onCustomEvent}.
 */
public class JavascriptEventModule extends PluginModule {

	/**
	 * The field is static, so every plugin instance and every page posts through this one object.
	 */
	public static final Herald events = new Herald();

	/** Sent to every page. */
	public static class JsCustomEvent {
		public final String name;
		public final String params;

		public JsCustomEvent(String name) {
			// Pages receive an empty object as the event's parameter.
			this(name, "{}");
		}

		public JsCustomEvent(String name, String params) {
			this.name = name;
			this.params = params;
		}
	}

	/** Sent to the pages subscribed to {@link #name}, except the sender page. */
	public static class JsCustomEventSubscribed {
		public final String name;
		public final String params;
		/**
		 * Option.none() when native code raises the event, as postButtonClickEvent does.
		 */
		private final Option<?> sender;

		public JsCustomEventSubscribed(String name, String params, Option<?> sender) {
			this.name = name;
			this.params = params;
			this.sender = sender;
		}

		public Option<?> getSender() {
			return sender;
		}
	}

	protected JavascriptEventModule(CordovaPlugin plugin) {
		super(plugin);
	}

	public static void postJsCustomEvent(CordovaWebView webView, JsCustomEvent event) {
		dispatchToPage(webView, event.name, event.params);
	}

	public static void postJsCustomEvent(CordovaWebView webView, JsCustomEventSubscribed event) {
		dispatchToPage(webView, event.name, event.params);
	}

	/** Tells the pages (and JS components) subscribed to eventName that a native button was clicked. */
	public static void postButtonClickEvent(Activity activity, String eventName) {
		// Null or empty names are dropped.
		if (eventName != null && !eventName.isEmpty()) {
			// post runs on the UI thread, so subscribers of events are called there.
			activity.runOnUiThread(() -> post(activity, eventName, "{}", Option.none()));
		}
	}

	/** {eventName}: the calling page receives events of that name. */
	@JsAPI(version = 1)
	public void addCustomEvent(JSONArray args) throws JSONException {
		// A missing eventName gives an empty string, and that is subscribed as is.
		final String eventName = new JSONObject(args.getString(0)).optString("eventName");
		// Option iterates zero or one time. Nothing happens when the plugin's view is not a
		// WebView.
		for (WebViewFragment fragment : associatedFragment()) {
			fragment.subscribeToJsEvent(eventName);
		}
	}

	@JsAPI(version = 1)
	public void removeCustomEvent(JSONArray args) throws JSONException {
		final String eventName = new JSONObject(args.getString(0)).optString("eventName");
		for (WebViewFragment fragment : associatedFragment()) {
			fragment.unsubscribeFromJsEvent(eventName);
		}
	}

	/** {eventName, params}: raises the event in the other subscribed pages and in the JS components. */
	@JsAPI(version = 1)
	public void onCustomEvent(JSONArray args) throws JSONException {
		final JSONObject json = new JSONObject(args.getString(0));
		final String eventName = json.optString("eventName");
		// Unlike addCustomEvent, an empty name is ignored here.
		if (!eventName.isEmpty()) {
			final Object params = json.opt("params");
			// params is spliced into JS as an argument, so it must be a JS literal. A string is
			// quoted (hi becomes "hi"), objects, arrays and numbers use their JSON text, and a
			// missing value becomes {}.
			final String paramsJson = params == null ? "{}"
					: params instanceof String ? JSONObject.quote((String) params) : params.toString();
			// The calling page's fragment is passed as the sender.
			post(activity(), eventName, paramsJson, associatedFragment());
		}
	}

	private static void post(Activity activity, String eventName, String params, Option<?> sender) {
		events.post(new JsCustomEventSubscribed(eventName, params, sender));
		final JSComponentManager componentManager = ((App) activity.getApplication()).getJsComponentManager();
		// Without a component manager, only the pages get the event.
		if (componentManager != null) {
			componentManager.onCustomEvent(eventName, params, null);
		}
	}

	private static void dispatchToPage(CordovaWebView webView, String name, String params) {
		WebUtils.evaluateJavascript(webView, String.format(
				"try{BX.onCustomEvent('%s', [%s]);}catch(e){console.log(\"error:\", e)}", name, params));
	}
}
