package com.midavel.android.plugin;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;

/**
 * A group of {@link JsAPI} actions run on behalf of a {@link ModularizedCordovaPlugin}; one instance
 * per module class and plugin instance, created with the plugin.
 */
public abstract class PluginModule {

	protected final CordovaPlugin plugin;

	protected PluginModule(CordovaPlugin plugin) {
		this.plugin = plugin;
	}

	public void onDestroy() {
	}

	/** The page whose CordovaWebView is the plugin's, as BitrixMobile finds it. */
	protected Option<WebViewPage> associatedPage() {
		return activity().getNavigatorStack().findWebPage(plugin.webView);
	}

	protected Navigator associatedNavigator() {
		final AppActivity activity = activity();
		// getOrElse takes a value, so the LEVEL_ONE_DEFAULT navigator is looked up even when a
		// navigator is found. When no page is found, findNavigator receives null.
		return activity.getNavigatorStack().findNavigator(associatedPage().getOrNull())
				.getOrElse(activity.getNavigator("LEVEL_ONE_DEFAULT"));
	}

	protected Option<WebViewFragment> associatedFragment() {
		// Empty when the CordovaWebView's view is not this app's WebView.
		return Fn.tryCast(plugin.webView.getView(), WebView.class).map(WebView::getParentFragment);
	}

	protected AppActivity activity() {
		// The plugin must run in an AppActivity; any other activity makes this cast throw
		// ClassCastException.
		return (AppActivity) plugin.cordova.getActivity();
	}
}
