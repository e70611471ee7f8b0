package com.midavel.android.helpers;

import android.content.Context;
import android.net.Uri;

import com.midavel.android.Pref;
import com.midavel.android.offline.OfflineManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves page URLs against the portal (the server in {@link Pref}) and tells app pages,
 * white-listed and outside URLs apart. Local schemes: {@code bxlocal://} (offline files),
 * {@code bundle://} (web bundle files), {@code bxfile://} (device files); virtual folders
 * {@code __bxoffline__}, {@code __bundle__} and {@code __bxscripts__} (assets/scripts) on the
 * portal's host.
 */
public class UrlRecognizer {

	/**
	 * Group 1: the path after "/__bxscripts__/", without query or fragment.
	 */
	public static final Pattern EMBEDDED_SCRIPT_URL_PATTERN = Pattern.compile("^[^?#]*/__bxscripts__/([^?#]+)");
	public static final Pattern OFFLINE_PROTOCOL_PATTERN = Pattern.compile("^bxlocal://(.+)$");
	public static final Pattern BUNDLE_PROTOCOL_PATTERN = Pattern.compile("^bundle://(.+)$");
	public static final Pattern BXFILE_PROTOCOL_PATTERN = Pattern.compile("^bxfile:///?(.+)$");
	/** Group 1: the URL without its query and fragment. */
	public static final Pattern URL_QUERY = Pattern.compile("^([^?#]*)[?#]");

	/**
	 * Any leading "scheme:" counts as absolute, including "mailto:" or "javascript:".
	 */
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

	/**
	 * Null until init; getFinalURL then only trims.
	 */
	private static volatile Pref pref;
	/**
	 * Replaced as a whole, never changed in place, so readers see one complete list.
	 */
	private static volatile String[] whiteList = new String[0];

	private final String finalUrl;
	private final String scheme;
	private final URL objUrl;
	/** http, https or file: the app may load it itself. */
	public final boolean hasKnownProtocol;

	private UrlRecognizer(String url) {
		finalUrl = getFinalURL(url);
		String parsedScheme = Uri.parse(finalUrl).getScheme();
		// Lower-cased so the scheme comparisons below ignore case. Null when the URL has no
		// scheme.
		scheme = parsedScheme != null ? parsedScheme.toLowerCase() : null;
		URL parsed;
		try {
			// java.net.URL only parses schemes it has a handler for; for others objUrl stays null.
			parsed = new URL(finalUrl);
		} catch (MalformedURLException e) {
			parsed = null;
		}
		objUrl = parsed;
		hasKnownProtocol = "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	public static void init(Context context, Pref pref) {
		UrlRecognizer.pref = pref;
	}

	public static UrlRecognizer get(String url) {
		return new UrlRecognizer(url);
	}

	/** An absolute URL stays as it is; a relative one is resolved against the portal. */
	public static String getFinalURL(String url) {
		if (url == null) return "";
		final String trimmed = url.trim();
		final URL server = pref != null ? pref.getServer() : null;
		if (trimmed.isEmpty() || SCHEME.matcher(trimmed).find() || server == null) return trimmed;
		try {
			return new URL(server, trimmed).toString();
		} catch (MalformedURLException e) {
			return trimmed;
		}
	}

	/** Maps the app's own schemes to file URLs: bxfile:// to file:///, bxlocal:// to the offline copy. */
	public static String handleKnownProtocols(String url) {
		if (url == null) return "";
		Matcher bxfile = BXFILE_PROTOCOL_PATTERN.matcher(url);
		if (bxfile.find()) return "file:///" + bxfile.group(1);
		Matcher offline = OFFLINE_PROTOCOL_PATTERN.matcher(url);
		if (offline.find()) return OfflineManager.getLocalFilePath(offline.group(1));
		return url;
	}

	/** Entries are hosts (subdomains match too) or URL prefixes. */
	public static void setWhiteList(String[] list) {
		// Null clears the list.
		whiteList = list != null ? list : new String[0];
	}

	public static boolean isUrlWhiteListed(String url) {
		final String host = url != null ? Uri.parse(url).getHost() : null;
		for (String entry : whiteList) {
			// Entries are trimmed, and blank ones are skipped.
			final String item = entry.trim();
			if (item.isEmpty()) continue;
			if (item.contains("://")) {
				if (url.regionMatches(true, 0, item, 0, item.length())) return true;
			} else if (host != null && (host.equalsIgnoreCase(item) || host.toLowerCase().endsWith("." + item.toLowerCase()))) {
				return true;
			}
		}
		return false;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	/** Null when the URL does not parse as a java.net.URL. */
	public URL getObjUrl() {
		return objUrl;
	}

	public boolean isValid() {
		// Only requires a non-empty URL with a scheme; it need not parse as a java.net.URL.
		return !finalUrl.isEmpty() && scheme != null;
	}

	/** A local file, or a page of the portal (same host and port). */
	public boolean isValidMobileAppUrl() {
		if ("file".equals(scheme)) return true;
		final URL server = pref != null ? pref.getServer() : null;
		return objUrl != null && server != null && ("http".equals(scheme) || "https".equals(scheme))
				&& objUrl.getHost().equalsIgnoreCase(server.getHost())
				&& effectivePort(objUrl) == effectivePort(server);
	}

	/**
	 * A link to another web document, which opens as a new page; local offline, bundle and file
	 * URLs load in place.
	 */
	public boolean isClick() {
		// The folder names are looked for anywhere in the URL, the query included.
		return ("http".equals(scheme) || "https".equals(scheme))
				&& !finalUrl.contains(OfflineManager.OFFLINE_VIRTUAL_FOLDER) && !finalUrl.contains("__bundle__");
	}

	private static int effectivePort(URL url) {
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}
}
