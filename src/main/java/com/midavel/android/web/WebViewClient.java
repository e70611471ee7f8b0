/*
 * Customises Cordova's web view client for the app's fragments: it answers an HTTP auth challenge
 * once with stored account credentials, routes navigations into a new navigator page, the same
 * view or an external app, and serves custom schemes and path markers from assets, offline and
 * bundle directories and device storage. Page start and finish callbacks drive the fragment's
 * progress and pull-to-refresh state, its isLoadSuccess flag and the WebView's load error flag set
 * by onReceivedError. A page finishing without error or prior success is handed to a page-content
 * script, and an errored page is replaced by the unreachable page. After destroy, auth falls to
 * default handling.
 */
package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.offline.OfflineManager;
import com.googlecode.totallylazy.Callable1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import rx.subjects.PublishSubject;

@SuppressWarnings("deprecation")
public class WebViewClient extends org.apache.cordova.engine.SystemWebViewClient {

	/**
	 * Notified with the URL at every page start, after the base client's handling.
	 */
	public static interface OnPageStartListener {
		public void onPageStarted(String url);
	}

	/**
	 * Set once stored credentials have been offered, so a second challenge, for example after
	 * rejected credentials, goes to the default handler instead of repeating; onPageFinished
	 * clears it when it hides the progress.
	 */
	private boolean challengeAlreadyWas;
	/**
	 * When true, any URL with a known protocol loads in the app without the mobile-app or
	 * whitelist host checks.
	 */
	private boolean mIgnoreAppHost;
	private OnPageStartListener onPageStartListener = null;
	private WebViewFragment mFragment;
	/**
	 * While it has subscribers, a navigation to the page's own original URL is emitted here
	 * instead of being loaded.
	 */
	private PublishSubject<?> pageReload = PublishSubject.create();
	private AppActivity activity;

	public WebViewClient(final AppActivity activity, SystemWebViewEngine parentEngine, WebViewFragment fragment, boolean mIgnoreAppHost){
		super(parentEngine);
		this.activity = activity;
		mFragment = fragment;
		this.mIgnoreAppHost = mIgnoreAppHost;
	}

	public void destroy(){
		mFragment = null;
		onPageStartListener = null;
		activity = null;
	}

	public PublishSubject<?> onPageReload() {
		return pageReload;
	}

	@Override
	public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {

		if (!challengeAlreadyWas && activity != null) {

			// Get the login credentials
			UserAccount account = AccountStorage.fromPreferences(activity);

			// Credentials are offered only to the account's own server host, compared
			// case-insensitively.
			if (account != null && account.serverUrl != null && account.serverUrl.getHost().equalsIgnoreCase(host)) {
				challengeAlreadyWas = true;
				handler.proceed(account.login, account.password);
				return;
			}
		}

		// No credentials, a host other than the account's, or user cancelled the login dialog
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
		// reject connections with invalid certificates
		handler.cancel();
	}


	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

		// A navigation to the page's own original URL is turned into a reload event and swallowed.
		if (pageReload.hasObservers() && url.equalsIgnoreCase(view.getOriginalUrl())) {
			pageReload.onNext(null);
			return true;
		}

		// получаем актуальный путь к локальному файлу
		if (url.startsWith("bxlocal://")) {
			// The scheme prefix is stripped and the remainder mapped to a local file path by
			// OfflineManager before recognition.
			url = OfflineManager.getLocalFilePath(url.replace("bxlocal://", ""));
		}

		final UrlRecognizer urlRecognizer = UrlRecognizer.get(url);

		// about:blank clears the view and loads blank directly, skipping the host checks.
		if (urlRecognizer.getFinalUrl().equalsIgnoreCase("about:blank")) {
			view.clearView();
			view.loadUrl(urlRecognizer.getFinalUrl());
		}
		else {

			if (urlRecognizer.isValid()) {

				// проверяем протокол и хост, если он не наш, то пытаемся сделать переход во внешнем приложении
				if (urlRecognizer.hasKnownProtocol && (mIgnoreAppHost || urlRecognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl()))) {

					if (urlRecognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl()) || mIgnoreAppHost) {

						// A click becomes a new WebViewPage on the navigator holding this
						// fragment's page, or the LEVEL_ONE_DEFAULT navigator if none is found;
						// other navigations clear the fragment's JS event subscriptions and load
						// in place.
						if (urlRecognizer.isClick()) {
							WebViewFragment newFragment = new WebViewFragment();
							newFragment.setInitialUrl(urlRecognizer.getFinalUrl());
							NavigatorStack stack = activity.getNavigatorStack();
							String navigatorId = stack
									  .findNavigator(stack.findPage(Page.class, mFragment).getOrNull())
									  .getOrElse(activity.getNavigator("LEVEL_ONE_DEFAULT"))
									  .getLevel();
							WebViewPage newPage = new WebViewPage(activity, newFragment, navigatorId);

							activity.getNavigator(navigatorId).addPage(newPage);
						}
						else {
							mFragment.clearJsEventsSubscriptions();
							view.loadUrl(url);
						}
					}
				}
				else {
					// Failures to start the external activity, such as no app handling the URI,
					// are printed and ignored.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRecognizer.getFinalUrl()));
						view.getContext().startActivity(i);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// The WebView never follows a navigation itself; each one is handled or dropped by the
		// branches above.
		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String intercepted) {

		final Matcher embedded = UrlRecognizer.EMBEDDED_SCRIPT_URL_PATTERN.matcher(intercepted);

		final Matcher offline = UrlRecognizer.OFFLINE_PROTOCOL_PATTERN.matcher(intercepted);

		final Matcher bundle = UrlRecognizer.BUNDLE_PROTOCOL_PATTERN.matcher(intercepted);

		final Matcher bxfile = UrlRecognizer.BXFILE_PROTOCOL_PATTERN.matcher(intercepted);

		final String targetURL;

		final Callable1<String, WebResourceResponse> responseCreator;

		if (embedded.find()) {
			targetURL = embedded.group(1);
			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					// Embedded scripts are served from the assets scripts folder with a JavaScript
					// MIME type.
					final InputStream inStream = activity.getAssets().open("scripts/" + url);
					return new WebResourceResponse("application/x-javascript", "utf-8", inStream);
				}
			};
		}
		else if (offline.find()) {
			String url = offline.group(1);

			// When URL_QUERY matches, its first group replaces the captured path before lookup.
			final Matcher matcher = UrlRecognizer.URL_QUERY.matcher(url);
			if (matcher.find())
				url = matcher.group(1);

			targetURL = url;
			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					String baseDir = activity.getOfflineManager().getProductionDir().toString();
					// The resolved file must stay inside the offline manager's production
					// directory.
					File f = requireInside(baseDir, new File(baseDir + File.separator + url));
					return createResponse(url, f);
				}
			};
		}
		else if (intercepted.contains("__bxoffline__")) {
			String url;

			Matcher matcher = UrlRecognizer.URL_QUERY.matcher(intercepted);
			if (matcher.find())
				url = matcher.group(1);
			else
				url = intercepted;

			targetURL = url.replaceAll("([^?]*)/" + Pattern.quote("__bxoffline__" + File.separator), "");

			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					String baseDir = activity.getOfflineManager().getProductionDir().toString();
					File f = requireInside(baseDir, new File(baseDir + File.separator + url));
					return createResponse(url, f);
				}
			};
		}
		else if (intercepted.contains("__bundle__")) {
			String url;

			Matcher matcher = UrlRecognizer.URL_QUERY.matcher(intercepted);
			if (matcher.find())
				url = matcher.group(1);
			else
				url = intercepted;

			targetURL = url.replaceAll("([^?]*)/" + Pattern.quote("__bundle__" + File.separator), "");

			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					// Bundle files resolve against the fragment's bundle directory and must stay
					// inside it.
					File f = requireInside(mFragment.getBundleDir().toString(), new File(mFragment.getBundleDir(), url));
					return createResponse(url, f);
				}
			};
		}
		else if (bundle.find()) {
			String url = bundle.group(1);

			final Matcher matcher = UrlRecognizer.URL_QUERY.matcher(url);
			if (matcher.find())
				url = matcher.group(1);

			targetURL = url;
			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					File f = requireInside(mFragment.getBundleDir().toString(), new File(mFragment.getBundleDir(), url));
					return createResponse(url, f);
				}
			};
		}
		else if (bxfile.find()) {
			String url = bxfile.group(1);

			final Matcher matcher = UrlRecognizer.URL_QUERY.matcher(url);
			if (matcher.find())
				url = matcher.group(1);

			targetURL = url;
			responseCreator = new Callable1<String, WebResourceResponse>() {
				@Override
				public WebResourceResponse call(String url) throws Exception {
					// Device files: shared storage, and the previews the posting form writes for its attachments
					File f = new File(File.separator + url);
					// A canonical path inside the app's previews directory is checked against that
					// directory; any other path must lie within external storage.
					File previews = new File(view.getContext().getFilesDir(), "previews");
					f = requireInside(f.getCanonicalPath().startsWith(previews.getCanonicalPath() + File.separator)
							? previews.getPath() : Environment.getExternalStorageDirectory().getPath(), f);
					return createResponse(url, f);
				}
			};
		}
		else
			return null;

		try {
			// The path is URL-decoded before lookup, so my%20file.png reads the file named my
			// file.png.
			String resourceName = URLDecoder.decode(targetURL, "UTF-8");
			return responseCreator.call(resourceName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		if (activity != null) {
			NavigatorStack stack = activity.getNavigatorStack();

			// Hides the soft keyboard only when this fragment's page is the current page of the
			// current navigator.
			stack.findWebPage(mFragment.cordovaWebView).filter(
					  page -> stack.getCurrentNavigator().getCurrentPage() != null
			).filter(
					  page -> stack.getCurrentNavigator().getCurrentPage().equals(page)
			).map(
					  page -> ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0)
			);
		}

		// local pages reset the load error flag
		if(url.startsWith("file://")){
			mFragment.webView().setIsLoadError(false);
		}

		// Clears the callback string left over from the previous page.
		mFragment.mJsCallBack = "";

		if (onPageStartListener != null)
			onPageStartListener.onPageStarted(url);

		if (mFragment.getPull() != null && !mFragment.getPull().isRefreshing()) {
			mFragment.showProgress();
		}

		// onPageFinished treats a still-false flag as a page whose content must be parsed.
		mFragment.isLoadSuccess = false;
	}

	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		super.onPageFinished(view, url);

		Calendar.getInstance().getTime();

		// Stops the pull-to-refresh spinner for every finished page, successful or not.
		if (mFragment.getPull() != null)
			mFragment.getPull().setRefreshing(false);

		if (!((WebView)view).isLoadError()) {
			//если jsbridge уже отработал и страница получена удачно,
			//то ничего делать не нужно, иначе страницу нужно обработать
			if (!url.startsWith("data:text/html") && !mFragment.isLoadSuccess) {
				view.loadUrl("javascript:BitrixPageContent.parse(document.documentElement.outerHTML);");
			}
			else {
				mFragment.isLoadSuccess = false;

				if (mFragment != null && mFragment.getPull() != null) {
					if (mFragment.getPull().isRefreshing()) {
						mFragment.getPull().setRefreshing(false);
					}
					else {
						mFragment.hideProgress();
						challengeAlreadyWas = false;
					}

				}

			}
		}
		else {
			//загрузили страничку "данные не получены..."
			mFragment.webView().loadUrl(WebView.PAGE_UNREACHABLE);
		}

		if (activity != null) {

			// Postponed push notifications are processed only when the finished view is the left
			// drawer fragment's web view.
			WebViewFragment left  = activity.drawerController.getLeft();
			WebView webView = left != null ? left.webView() : null;
			if (view == webView)
				PushNotifications.processPostponed(activity);
		}

	}

	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
		// Only the custom WebView records the error; onPageFinished then shows the unreachable
		// page.
		if (view instanceof WebView) {
			((WebView)view).setIsLoadError(true);
		}
	}

	public void setOnPageStartListener(OnPageStartListener onStartListener) {
		onPageStartListener = onStartListener;
	}

	/**
	 * Canonical paths resolve .. segments and symlinks before the check; the file passes if it is
	 * the base itself or starts with base plus separator, so /data/app2 does not pass for base
	 * /data/app. Failure throws FileNotFoundException, which shouldInterceptRequest turns into a
	 * null response.
	 */
	private static File requireInside(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new FileNotFoundException(file.getPath());
		return file;
	}

	private WebResourceResponse createResponse(String url, File file) throws FileNotFoundException {
		// The MIME type comes from the lowercase extension of the requested path; MimeTypeMap
		// returns null for unknown extensions.
		String realType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(url).toLowerCase());
		// Opening the stream here means a missing file throws FileNotFoundException before any
		// response exists.
		WebResourceResponse response = new WebResourceResponse(realType, "utf-8", new FileInputStream(file));
		// On API 21 and later the response also carries status 200 and headers forbidding caching.
		if (Build.VERSION.SDK_INT >= 21) {
			Map<String, String> headers = new HashMap<>();
			headers.put("Pragma", "no-cache");
			headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setStatusCodeAndReasonPhrase(200, "OK");
			response.setResponseHeaders(headers);
		}
		return response;
	}

}
