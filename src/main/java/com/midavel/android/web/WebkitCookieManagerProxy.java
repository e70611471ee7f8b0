/*
 * Bridges two HTTP cookie APIs onto the WebView's cookie store: as a java.net.CookieManager it
 * writes Set-Cookie headers into the webkit CookieManager and returns its cookie string as a
 * Cookie header, and as an OkHttp CookieJar it converts OkHttp cookies to and from those same
 * header maps. HTTP clients using it therefore share cookies with web pages. The shared instance
 * exists only after init(); getInstance returns null before that. removeAllCookies clears both the
 * base class's store and webkit's.
 */
package com.midavel.android.web;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebkitCookieManagerProxy extends CookieManager implements CookieJar {

	private static final String TAG = WebkitCookieManagerProxy.class.getSimpleName();

	private static WebkitCookieManagerProxy instance;

	public final android.webkit.CookieManager webkitCookieManager;

	public static void init() {
		instance = new WebkitCookieManagerProxy();
	}

	public static WebkitCookieManagerProxy getInstance() {
		return instance;
	}

	private WebkitCookieManagerProxy() {
		// A null store gives the base class its default in-memory store; cookies stored here all
		// go to webkit instead.
		super(null, CookiePolicy.ACCEPT_ALL);
		webkitCookieManager = android.webkit.CookieManager.getInstance();
		webkitCookieManager.setAcceptCookie(true);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {

		// Null arguments are ignored silently here, while get throws for them.
		if (uri == null || responseHeaders == null) {
			return;
		}
		// save our url once
		String url = uri.toString();

		// go over the headers
		for (String headerKey : responseHeaders.keySet()) {
			// ignore headers which aren't cookie related
			if ((headerKey == null) || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) {
				continue;
			}

			// process each of the headers
			for (String headerValue : responseHeaders.get(headerKey)) {
				// Each header value is stored against the full request URL, attributes included.
				webkitCookieManager.setCookie(url, headerValue);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		// make sure our args are valid
		if (uri == null || requestHeaders == null) {
			throw new IllegalArgumentException("Argument is null");
		}
		// save our url once
		String url = uri.toString();

		// prepare our response
		Map<String, List<String>> stringListMap = new HashMap<String, List<String>>();

		// get the cookie
		String cookie = webkitCookieManager.getCookie(url);

		// return it
		if (cookie != null) {
			stringListMap.put("Cookie", Arrays.asList(cookie));
		}
		return stringListMap;
	}

	@Override
	public CookieStore getCookieStore() {
		// No store is exposed through this class; removeAllCookies reaches the base store through
		// super.
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		Map<String, List<String>> singleMap = new HashMap<>();
		List<String> cookieStrings = new ArrayList<>();
		for (Cookie cookie : cookies) {
			// Cookie.toString gives Set-Cookie form, so put stores each cookie with its
			// attributes.
			cookieStrings.add(cookie.toString());
		}
		singleMap.put("Set-Cookie", cookieStrings);
		try {
			put(url.uri(), singleMap);
		} catch (IOException e) {
			Log.e(TAG, "Error adding cookies through okhttp", e);
		}
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> cookies = new ArrayList<>();
		try {
			Map<String, List<String>> headers = get(url.uri(), new HashMap<String, List<String>>());
			for (List<String> value : headers.values()) {
				for (String singleValue : value) {
					// The combined string is split on ';' and each piece parsed against the
					// request URL; Cookie.parse returns null for pieces it cannot parse, and those
					// are dropped.
					String[] cookieStrings = singleValue.split(";");
					for (String cookieString : cookieStrings) {
						Cookie cookie = Cookie.parse(url, cookieString);
						if (cookie != null)
							cookies.add(cookie);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "error making cookie!", e);
		}
		return cookies;
	}

	public void removeAllCookies() {
		// Both stores are cleared so neither API keeps cookies afterwards.
		super.getCookieStore().removeAll();
		webkitCookieManager.removeAllCookie();
	}

}
