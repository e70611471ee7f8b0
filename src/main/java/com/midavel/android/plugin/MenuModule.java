/*
 * Exposes JavaScript calls that build, show and hide a tap menu on the web page tied to the
 * calling plugin. menuCreate parses a menu description, derives text and background colors from
 * the app theme and navigation bar settings, and builds menu items. It then wires item taps either
 * to a JavaScript callback or to opening a link, and stores the menu on the page. menuShow and
 * menuHide only toggle that stored menu on the UI thread.
 */
package com.midavel.android.plugin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.page_menu.PageMenu;
import com.midavel.android.page_menu.PageMenuItem;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.RxUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

public class MenuModule extends PluginModule {

	protected MenuModule(CordovaPlugin plugin) {
		super(plugin);
	}

	@JsAPI(version = 3)
	public void menuCreate(JSONArray jsonArgs) throws JSONException, MalformedURLException {
		// The body runs once for each page that associatedPage() yields, so nothing happens when
		// it yields none.
		for (WebViewPage page : associatedPage()) {
			// Argument 0 is a JSON string, not an object; it is parsed outside the try, so a
			// malformed string propagates to the caller.
			JSONObject jsonMenu = new JSONObject(jsonArgs.getString(0));
			page.setUseNavigationBarColor(Utils.yesOrTrue(jsonMenu.optString("useNavigationBarColor", "")));
			try {
				JSONArray jsonItems = jsonMenu.getJSONArray("items");
				if (jsonItems.length() > 0) {
					// Theme 0 counts as dark: a translucent black background and white text.
					// Otherwise the defaults are the configured navigation bar color and black
					// text.
					boolean darkTheme = activity().getAppTheme() == 0;
					String defaultBackgroundColor = darkTheme ? "#99000000" : com.midavel.android.Utils.colorToString(activity().getAppConfig().controllerSettings.navigationBarBackground.color);
					String defaultTextColor = darkTheme ? "#ffffff" : com.midavel.android.Utils.colorToString(Color.BLACK);
					// put replaces any per-item textColor, so every item gets the menu-level
					// textColor or the default.
					List<PageMenuItem> items = JsonUtils.iterateJson(jsonItems)
							.map((Integer i) -> jsonItems.getJSONObject(i))
							.map((JSONObject item) -> item.put("textColor", jsonMenu.optString("textColor", defaultTextColor)))
							.map((JSONObject item) -> new PageMenuItem(activity().getAppConfig(), item))
							.toList();

					ColorDrawable menuBackground = null;

					// Fallback chain: the action bar's background if it is a plain color, else the
					// configured navigation bar background if that builds a plain color, else the
					// default.
					if (page.isUseNavigationBarColor()) {
						menuBackground =
								page.actionbarBackground()
										.filter(ColorDrawable.class::isInstance)
										.map(ColorDrawable.class::cast)
										.getOrElse(() -> Option.some(AppConfig.createBackgroundConsideringLargeScreens(activity(),
												activity().getAppConfig().controllerSettings.navigationBarBackground.color,
												activity().getAppConfig().controllerSettings.navigationBarBackground.image,
												activity().getAppConfig().controllerSettings.navigationBarBackground.imageLarge))
												.filter(ColorDrawable.class::isInstance)
												.map(ColorDrawable.class::cast)
												.getOrElse(() -> new ColorDrawable(
														Color.parseColor(defaultBackgroundColor))));
					} else {
						// Color.parseColor throws on an unknown color string; the catch below then
						// leaves the page without a menu.
						menuBackground = new ColorDrawable(Color.parseColor(jsonMenu.optString("backgroundColor", defaultBackgroundColor)));
					}


					PageMenu menu = new PageMenu(activity(), page, items, menuBackground);
					// Dividers are removed only when the background differs from the default, and
					// only on the first list view emitted, on the main thread.
					if (menuBackground.getColor() != Color.parseColor(defaultBackgroundColor)) {
						page.menuListView
								.take(1)
								.observeOn(AndroidSchedulers.mainThread())
								.filter(view -> view != null)
								.subscribe(view -> view.setDividerHeight(0));
					}
					menu.onClick()
							.throttleFirst(1000, TimeUnit.MILLISECONDS)
							.subscribe(RxUtils.onNextSubscriber(item -> {
								// A jsCallback takes precedence; linkUrl is opened only when there
								// is no callback. The menu is hidden in either case.
								Fn.OptionMatcher.optionSwitch(item.jsCallback)
										.caseSome((String callback) -> WebUtils.executeBxCallback(plugin.webView, "app", callback, item.json))
										.caseNoneTry(item.linkUrl)
										.caseSome((String linkUrl) -> WebUtils.openUrl(activity(), linkUrl, Option.some(item.json), associatedNavigator().getLevel()));
								activity().runOnUiThread(page::hideMenu);
							}));
					page.setMenu(Option.some(menu));
				} else {
					page.setMenu(Option.none());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				page.setMenu(Option.none());
			}
		}
	}

	@JsAPI(version = 3)
	public void menuShow(JSONArray jsonArgs) throws MalformedURLException {
		Fn.ifSome(associatedPage(), page -> activity().runOnUiThread(page::showMenu));
	}

	@JsAPI(version = 3)
	public void menuHide(JSONArray jsonArgs) {
		Fn.ifSome(associatedPage(), page -> activity().runOnUiThread(page::hideMenu));
	}
}
