/*
 * Sends login requests to a server's checkout URL and remembers which sessid_md5 token belongs to
 * which PHPSESSID cookie. Callers enter through asyncRequest or requestUsingPreferences, which use
 * callbacks on a single-thread executor, or through the shared renew Observable. Both paths first
 * check the server certificate, asking the user in a dialog on the UI thread when needed. They
 * then build a POST and hand it to callAuthRequest, which merges concurrent calls into one network
 * round through a swapped PublishSubject. Responses become Response objects, with the status taken
 * from the JSON "status" field, and the session pair goes into sessions. getSession reads a saved
 * token back through the webkit cookie store, or fetches one with the stored account credentials.
 */
package com.midavel.android.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.Asserts;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class Authorization {

	/**
	 * One thread, so request starts run one at a time in submission order; asyncRequest also uses
	 * it to move the work back off the UI thread after a certificate dialog answers.
	 */
	private static final ExecutorService asyncRequestExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Maps a PHPSESSID cookie value to the server's sessid_md5; only saveSession writes it, and a
	 * later save with the same id overwrites the entry.
	 */
	private static Map<String, String> sessions = new ConcurrentHashMap<>();
	/**
	 * The subject of the current network round; callAuthRequest replaces it under the class lock
	 * just before each round's result is emitted.
	 */
	private static PublishSubject<Pair<okhttp3.Response, String>> authResponse = PublishSubject.create();
	private static Map<String, Boolean> challenges = new HashMap<>();

	/**
	 * Each subscription reads the stored account anew and emits nothing if there is none; share()
	 * lets subscribers that arrive while a renewal is running receive its single Response, and a
	 * subscription after completion starts a new renewal.
	 */
	public static final Observable<Authorization.Response> renew = Observable
		.fromCallable(() -> AccountStorage.fromPreferences(AppActivity.instance))
		.filter((account) -> account != null)
		.flatMap((account) -> trustCertificates(AppActivity.instance, account.serverUrl)
			.flatMap((trusted) -> {
				// An untrusted or rejected certificate ends the renewal with StatusFail, without
				// any network request.
				if (trusted) {
					return request(account.getAuthorizationUrl(), account.login, account.password, Cookie.USE);
				}
				return Observable.just(new Response(RequestState.StatusFail));
			})
		)
		.subscribeOn(Schedulers.io())
		.serialize()
		.share();



	/**
	 * All four arguments are asserted non-null before any work is queued; the result arrives only
	 * through callback, on whichever thread delivers the auth round.
	 */
	public static void asyncRequest(URL url, String login, String password,
	                                       Authorization.Cookie useCookies,
	                                       CaptchaOtp captchaOtp,
	                                       Fn.VoidUnary<Authorization.Response> callback
	) {
		Asserts.assertNotNull(url, "checkoutUrl");
		Asserts.assertNotNull(login, "login");
		Asserts.assertNotNull(password, "password");
		Asserts.assertNotNull(callback, "callback");

		asyncRequestExecutor.submit(() -> {
			checkCertificates(AppActivity.instance, url, (trusted) -> {
					// The certificate answer may come from the dialog's button on the UI thread,
					// so the request is resubmitted to the executor to keep the blocking network
					// call off that thread.
					asyncRequestExecutor.submit(() -> {
					if (trusted) {
						try {
							requestCoreImpl(url, login, password, useCookies, captchaOtp, callback);
						}
						catch (IllegalStateException ise) {
							ise.printStackTrace();
							callback.apply(new Response(RequestState.UriFormatNotSupported));
						}
					}
					else {
						callback.apply(new Response(RequestState.UntrustedCertificate));
					}
				});
			});
			}
		);
	}

	/**
	 * Expects a stored account, because the fromPreferences result is used without a null check;
	 * the URL is the server URL with the checkout path appended, and cookies are used with no
	 * captcha or OTP data.
	 */
	public static void requestUsingPreferences(Context context, Fn.VoidUnary<Response> callback) {
		UserAccount account = AccountStorage.fromPreferences(context);
		URL url = Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath());
		asyncRequest(url, account.login, account.password, Cookie.USE, null, callback);
	}

	/**
	 * Runs the blocking part of asyncRequest: with no network it answers NoConnection at once;
	 * otherwise it sends one POST through callAuthRequest and maps the outcome to a Response.
	 */
	private static void requestCoreImpl(URL checkoutUrl, String login, String password,
	                                   Authorization.Cookie useCookies,
	                                   CaptchaOtp captchaOtp,
	                                   Fn.VoidUnary<Response> callback
	) {

		// пытаемся запросить данные
		final Context context = AppActivity.instance;
		if (NetUtils.isNetworkAvailable(context)) {
			final Headers.Builder headers = new Headers.Builder();
			// Basic credentials are sent only when the usingAppAccounts resource flag is set;
			// otherwise the request relies on cookies alone.
			if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
				headers.set("Authorization", Credentials.basic(login, password, Charset.defaultCharset()));
			}

			// OkHttp requires a body for POST, so an empty one with no media type is used unless a
			// captcha form replaces it.
			RequestBody body = RequestBody.create(null, "");

			if (captchaOtp != null) {
				// Both flags may be set together, so the OTP device headers and the captcha form
				// can go in the same request.
				if (captchaOtp.otp) {
					headers.set("BX-APP-PASS", "mobile")
						.set("BX-DEVICE-NAME", Build.MODEL)
						.set(
							"BX-APP-UUID",
							Settings.Secure.getString(AppActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID)
						);
				}
				if (captchaOtp.captcha) {
					headers.set("Content-Type", "application/x-www-form-urlencoded");
					body = new FormBody.Builder()
						.add("captcha_sid", captchaOtp.captchaCode)
						.add("captcha_word", captchaOtp.getCaptchaUserValue())
						.build();
				}
			}

			final Request request = new Request.Builder()
				.headers(headers.build())
				.url(checkoutUrl)
				.post(body)
				.build()
			;

			// A null pair means the call failed with an IOException; a redirect reaches this point
			// as-is because callAuthRequest turns off redirect following.
			callAuthRequest(useCookies, request, null, (pair) -> {
				if (pair != null) {
					// The session is saved before the redirect check, so a redirect that sets
					// PHPSESSID and carries sessid_md5 in its JSON body is still recorded.
					final Response response = parseResponse(pair.second);
					saveSession(
						getPHPSESSID(pair.first.headers().toMultimap()),
						response.responseJson.optString("sessid_md5", "")
					);
					// Если нам вернулся редирект, то нужно показать ошибку
					if (pair.first.isRedirect()) {
						callback.apply(new Response(RequestState.NotPortal));
					}
					else {
						callback.apply(response);
					}
				}
				else {
					callback.apply(new Response(RequestState.NotExecutedRequest));
				}
			});
		}
		else {
			callback.apply(new Response(RequestState.NoConnection));
		}
	}

	/**
	 * Returns (sessid_md5, PHPSESSID) for the URL's origin, or ("", "") when url is null or no
	 * PHPSESSID cookie exists; first is null when the cookie exists but its id was never saved.
	 * With several PHPSESSID cookies, the last one wins because the loop does not break.
	 */
	public static Pair<String, String> getSavedSession(URL url) {
		Pair<String, String> result = new Pair<>("", "");

		if (url != null) {
			HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
				.scheme(url.getProtocol()).host(url.getHost());
			int port = url.getPort();
			if (port != -1) {
				urlBuilder = urlBuilder.port(port);
			}
			HttpUrl httpUrl = urlBuilder.build();
			// Есть ли куки, если да, то получаем sessid
			for (okhttp3.Cookie cookie: WebkitCookieManagerProxy.getInstance().loadForRequest(httpUrl)) {
				if ("PHPSESSID".equalsIgnoreCase(cookie.name())) {
					result = new Pair<>(sessions.get(cookie.value()), cookie.value());
				}
			}
		}
		return result;
	}

	/**
	 * Получаем sessid, куки, если надо, отправляем первый запрос
	 */
	public static void getSession (URL url, @NonNull SessionCallback callback) {
		getSession(url, null, callback);
	}

	/**
	 * A non-empty saved token is returned synchronously. Otherwise a GET is sent to the checkout
	 * path with the stored account's Basic credentials, whatever the usingAppAccounts flag says.
	 * Because callAuthRequest shares the in-flight round, this GET may be answered by a request
	 * already running. The callback gets "" when there is no account, the call fails, or the
	 * status is not 2xx.
	 */
	public static void getSession (URL url, @Nullable String debuggerName,  @NonNull SessionCallback callback) {
		Pair<String, String> session = getSavedSession(url);
		String sessid = session.first;
		if (TextUtils.isEmpty(sessid)) {
			final UserAccount account = AccountStorage.fromPreferences(AppActivity.instance);
			if (account != null) {
				final String authHeaderValue = Credentials.basic(account.login, account.password, Charset.defaultCharset());
				HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
					.scheme(url.getProtocol()).host(url.getHost());
				int port = url.getPort();
				if (port != -1) {
					urlBuilder = urlBuilder.port(port);
				}
				HttpUrl httpUrl = urlBuilder.build();

				final Request.Builder requestBuilder = new Request.Builder()
					.header("Authorization", authHeaderValue)
					.url(Utils.appendUrlPath(httpUrl.url(), Utils.getCheckoutUrlPath()));

				callAuthRequest(Cookie.USE, requestBuilder.build(), debuggerName, (pair) -> {
					// isSuccessful covers codes 200 to 299 only, so a 3xx redirect counts as
					// failure here.
					if (pair != null && pair.first.isSuccessful()) {
						challenges.put(url.toString(), false);
						String sessidmd5 = "";
						try {
							JSONObject responseJson = new JSONObject(pair.second);
							String phpsessid = getPHPSESSID(pair.first.headers().toMultimap());
							sessidmd5 = responseJson.optString("sessid_md5", "");
							// When the response sets no new PHPSESSID, the token is stored under
							// the cookie found earlier; if that was also "", saveSession skips
							// storing it.
							if (TextUtils.isEmpty(phpsessid)) {
								phpsessid = session.second;
							}
							saveSession(phpsessid, sessidmd5);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The value is still "" when the JSON lacks sessid_md5 or fails to parse,
						// so the caller cannot tell that apart from a failed request.
						callback.onReceived(sessidmd5);
					}
					else {
						callback.onReceived("");
					}
				});
			}
			else {
				// ошибка, реквизитов нет
				callback.onReceived("");
			}
		}
		else {
			callback.onReceived(sessid);
		}
	}

	public interface SessionCallback {
		void onReceived(String sess);
	}

	/**
	 * Returns the value of the first PHPSESSID among the Set-Cookie headers, or "" when there is
	 * none; only the first cookie that HttpCookie.parse yields from each header is checked.
	 */
	public static String getPHPSESSID(Map<String, List<String>> headersJson) {
		String result = "";

		List<String> cookies = headersJson.get("Set-Cookie");

		if (cookies != null) {
			for (String cookie: cookies) {
				HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
				if ("PHPSESSID".equalsIgnoreCase(httpCookie.getName())) {
					result = httpCookie.getValue();
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Stores nothing unless both values are non-empty, so sessions never holds empty keys or
	 * tokens.
	 */
	public static void saveSession(String sessionId, String sessidmd5) {
		if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(sessidmd5)) {
			sessions.put(sessionId, sessidmd5);
		}
	}

	/**
	 * A cold Observable: each subscription runs doRequest synchronously on the subscribing thread
	 * and emits exactly one Response. Any exception becomes StatusFail. Unlike requestCoreImpl, it
	 * sends no captcha or OTP data and saves the session only for a non-redirect response.
	 */
	private static Observable<Response> request(URL checkoutUrl, String login, String password, Cookie useCookies) {
		return Observable.create(new Observable.OnSubscribe<Response>() {
			@Override
			public void call(Subscriber<? super Response> subscriber) {

				try {
					doRequest(subscriber);
				}
				catch (Exception ex) {
					respond(subscriber, new Response(RequestState.StatusFail));
				}

			}

			private void doRequest(Subscriber<? super Response> subscriber) throws IOException {

				// пытаемся запросить данные
				final Context context = AppActivity.instance;
				if (NetUtils.isNetworkAvailable(context)) {

					final Headers.Builder headers = new Headers.Builder();
					if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
						headers.set("Authorization", Credentials.basic(login, password, Charset.defaultCharset()));
					}

					final Request request =
						new Request.Builder()
							.headers(headers.build())
							.url(checkoutUrl)
							.post(RequestBody.create(null, ""))
							.build()
					;

					callAuthRequest(useCookies, request, null, (pair) -> {
						if (pair != null) {
							// Если нам вернулся редирект, то нужно показать ошибку
							if (pair.first.isRedirect()) {
								respond(subscriber, new Response(RequestState.NotPortal));
							} else {
								final Response response = parseResponse(pair.second);
								saveSession(
									getPHPSESSID(pair.first.headers().toMultimap()),
									response.responseJson.optString("sessid_md5", "")
								);
								respond(subscriber, response);
							}
						}
						else {
							respond(subscriber, new Response(RequestState.NotExecutedRequest));
						}
					});
				}
				else {
					respond(subscriber, new Response(RequestState.NoConnection));
				}
			}

			// One onNext followed by onCompleted, so the flatMap in renew receives a single value
			// per subscription.
			private void respond(Subscriber<? super Response> subscriber, Response response) {
				subscriber.onNext(response);
				subscriber.onCompleted();
			}
		});

	}

	/**
	 * The HTTP call runs synchronously on the first caller's thread, so that caller blocks until
	 * the round ends, and every merged observer is invoked on that thread.
	 */
	private static void callAuthRequest(
		Cookie cookies,
		Request request,
		@Nullable String debuggerName,
		@NonNull Action1<Pair<okhttp3.Response, String>> observer
	) {

		// Only the first caller while nobody is subscribed performs the HTTP call. Later callers
		// just subscribe and receive that same response, so concurrent auth requests share one
		// network round trip. The check must be taken before subscribing, or the caller would
		// always see its own observer. Check and subscription are one step under the class lock,
		// and the requester swaps in a fresh subject under it before emitting, so a later caller
		// either gets this response or starts its own request.
		final boolean doRequest;
		final PublishSubject<Pair<okhttp3.Response, String>> round;
		synchronized (Authorization.class) {
			round = authResponse;
			doRequest = !round.hasObservers();
			// take(1) unsubscribes each observer after one result.
			round
				.onBackpressureLatest()
				.take(1)
				.subscribe(FabricUtils.fabricSubscriber(observer));
		}


		if (doRequest) {

			// Only the caller that runs the round adds these cookies; merged callers add nothing.
			NetUtils.setPlatformInformationCookies(
				AppActivity.instance,
				request.url().url());

			// Redirects are not followed, so a 3xx response reaches the observers and can be
			// reported as NotPortal.
			OkHttpClient.Builder clientBuilder = NetUtils.getOkHttpClientBuilder().followRedirects(false);

			// With IGNORE the NO_COOKIES jar neither sends nor stores cookies; Set-Cookie headers
			// still reach getPHPSESSID through the response headers.
			if (cookies != Cookie.USE) {
				clientBuilder = clientBuilder.cookieJar(CookieJar.NO_COOKIES);
			}

			OkHttpClient client;
			if (!TextUtils.isEmpty(debuggerName)) {
				client = new AdvancedOkHttpClientBuilder(clientBuilder)
					.jsContextDebugger(debuggerName)
					.build();
			}
			else {
				client = clientBuilder.build();
			}

			try {

				final okhttp3.Response response = client.newCall(request).execute();

				final ResponseBody responseBody = response.body();
				// The body is read fully into a string before it is emitted, so observers get
				// plain text; a missing body becomes "".
				final String responseText = responseBody != null? responseBody.string() : "";
				synchronized (Authorization.class) {
					authResponse = PublishSubject.create();
				}
				round.onNext(new Pair<>(response, responseText));

			}
			catch (IOException e) {
				e.printStackTrace();
				synchronized (Authorization.class) {
					authResponse = PublishSubject.create();
				}
				// Observers receive null for a failed call, which callers turn into
				// NotExecutedRequest or an empty session.
				round.onNext(null);
			}
		}
	}

	/**
	 * Passes true straight to the handler, on the calling thread, when the URL is not https,
	 * validation is off, no certificates were obtained, or all of them are trusted. Otherwise it
	 * shows a yes/no dialog on the UI thread; yes stores the certificates permanently and passes
	 * true, while no or cancel passes false.
	 */
	private static void checkCertificates(Context context, URL url, Fn.VoidUnary<Boolean> certificatesHandle) {
		if (
			url.getProtocol().equals("https") &&
				NetUtils.serverCertificatesValidationEnabled()
			) {
			final X509Certificate[] certificates = NetUtils.getServerCertificates(url);
			if (certificates.length > 0 && !NetUtils.areCertificatesTrusted(certificates)) {
				DialogInterface.OnClickListener listener = (dialog, which) -> {
					boolean trusted = which == DialogInterface.BUTTON_POSITIVE;

					if (trusted) {
						// добавляем его в доверенные
						NetUtils.addCertificatesPermanently(context, certificates);
					}

					certificatesHandle.apply(trusted);
				};

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setTitle(R.string.trustCertificateDialog_title);
				dialogBuilder.setMessage(context.getString(R.string.trustCertificateDialog_message, url.getHost()));
				dialogBuilder.setPositiveButton(R.string.yes, listener);
				dialogBuilder.setNegativeButton(R.string.nope, listener);
				// Dismissing the dialog with back counts as a refusal, so the handler is still
				// called.
				dialogBuilder.setOnCancelListener((dialog) -> certificatesHandle.apply(false));
				Utils.UI_HANDLER.post(() -> {
					dialogBuilder.create().show();
				});
			}
			else {
				// сертификат валидный
				certificatesHandle.apply(true);
			}
		}
		else {
			// сертификата для проверки нет
			certificatesHandle.apply(true);
		}
	}

	/**
	 * The Observable form of checkCertificates, emitting one Boolean and completing; when the
	 * dialog is shown, the value is emitted from the UI thread after the user answers.
	 */
	private static Observable<Boolean> trustCertificates(Context context, URL checkoutUrl) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {

				if (
					checkoutUrl.getProtocol().equals("https") &&
						NetUtils.serverCertificatesValidationEnabled()
					) {
					final X509Certificate[] certificates = NetUtils.getServerCertificates(checkoutUrl);
					if (certificates.length > 0 && !NetUtils.areCertificatesTrusted(certificates)) {
						DialogInterface.OnClickListener listener = (dialog, which) -> {
							boolean trusted = which == DialogInterface.BUTTON_POSITIVE;

							if (trusted) {
								// добавляем его в доверенные
								NetUtils.addCertificatesPermanently(context, certificates);
							}

							respond(subscriber, trusted);
						};

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
						dialogBuilder.setTitle(R.string.trustCertificateDialog_title);
						dialogBuilder.setMessage(context.getString(R.string.trustCertificateDialog_message, checkoutUrl.getHost()));
						dialogBuilder.setPositiveButton(R.string.yes, listener);
						dialogBuilder.setNegativeButton(R.string.nope, listener);
						dialogBuilder.setOnCancelListener((dialog) -> respond(subscriber, false));
						Utils.UI_HANDLER.post(() -> {
							dialogBuilder.create().show();
						});
					}
					else {
						// сертификат валидный
						respond(subscriber, true);
					}
				}
				else {
					// сертификата для проверки нет
					respond(subscriber, true);
				}

			}

			private void respond(Subscriber<? super Boolean> subscriber, boolean value) {
				subscriber.onNext(value);
				subscriber.onCompleted();
			}
		});

	}

	// region save data
	public enum AuthType {
		MANUAL,
		SOCIAL,
		REGISTRATION
	}

	/**
	 * All three arguments are asserted non-null before any preference is written.
	 */
	public static void saveData(UserAccount account, String checkoutUrlPath, Response authResponse) {
		Asserts.assertNotNull(account, "account");
		Asserts.assertNotNull(checkoutUrlPath, "checkoutUrlPath");
		Asserts.assertNotNull(authResponse, "authResponse");


		final Pref mPref = AppActivity.instance.mPref;

		// Установка сервера
		mPref.setServer(account.serverUrl);

		// Сохранение данных учетной записи.
		mPref.setAccount(account, 3);

		// Скидываем в preferences значение флага - используется ли
		// для данного аккаунта современный стиль.
		mPref.setModernStyleFlag(true);
	}


	/**
	 * Writes the same server and account as saveData, without the argument checks and without
	 * touching the modern-style flag.
	 */
	public static void saveAccountData(UserAccount account) {

		// Set server
		final Pref mPref = AppActivity.instance.mPref;
		mPref.setServer(account.serverUrl);

		// Save account
		mPref.setAccount(account, 3);
	}

	/**
	 * Does nothing when AppActivity.instance has no Pref; otherwise it clears the server and
	 * account and marks the user as not authorized.
	 */
	public static void clearData() {
		final Pref mPref = AppActivity.instance.mPref;
		if (mPref != null) {
			mPref.setServer(null);
			mPref.setAccount(null, 3);
			mPref.setAuthStatus(false);
		}
	}

	// endregion

	// region response handling

	public static URL getAvatarUrl(URL serverUrl, Response response) {

		// try to resolve relative url
		final String relativeUrlString = response.responseJson.optString("photoUrl");
		URL avatarUrl = Utils.makeValidUrl(serverUrl, relativeUrlString, serverUrl.getProtocol());
		if (avatarUrl == null) {
			try {
				avatarUrl = new URL(serverUrl, relativeUrlString);

			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return avatarUrl;
	}

	public static String getPushNotificationID(Response authResponse) {
		// Null when the response JSON has no target key.
		return authResponse.responseJson.optString("target", null);
	}

	/**
	 * USE keeps the client's cookie jar for an auth call; any other value makes callAuthRequest
	 * use OkHttp's NO_COOKIES jar.
	 */
	public enum Cookie {
		USE,
		IGNORE
	}

	/**
	 * A whitespace-only body gives None and a body that is not JSON gives NotAuthData. For JSON,
	 * status "failed" or "success", compared case-insensitively, gives StatusFail or Success, and
	 * anything else, including a missing status, gives NotPortal; for example {"status":"SUCCESS"}
	 * gives Success and {"error":1} gives NotPortal. responseJson stays an empty object unless
	 * parsing succeeds.
	 */
	public static Response parseResponse(String responseBody) {
		Response response = new Response(RequestState.StatusFail);
		response.responseBody = responseBody;

		if (responseBody.trim().isEmpty()) {
			// сервер вернул пустой ответ
			response.responseStatus = RequestState.None;
		}
		else {
			try {
				response.responseJson = new JSONObject(response.responseBody);
				String status = response.responseJson.optString("status");
				response.responseStatus = status.equalsIgnoreCase("failed")? RequestState.StatusFail :
					status.equalsIgnoreCase("success")? RequestState.Success :
						RequestState.NotPortal;
			}
			catch (JSONException e) {
				// Не удалось разобрать ответ (данных с сервера не получили)
				response.responseStatus = RequestState.NotAuthData;
			}
		}

		return response;
	}

	public  static Response newFakeSuccessAuthorizationResponse() throws JSONException {
		final Response response = new Response(RequestState.Success);
		response.responseBody = "{ status: 'success' }";
		// org.json accepts single quotes and unquoted keys, so this literal parses into a status
		// of success.
		response.responseJson = new JSONObject(response.responseBody);
		return response;
	}

	/**
	 * The work is posted to the main looper and result is called there. From Lollipop on, removal
	 * is asynchronous and result gets the platform's flag for whether anything was removed; on
	 * older releases it is synchronous and always reports true.
	 */
	public static void removeSessionCookie(Fn.VoidUnary<Boolean> result) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeSessionCookies((value) -> result.apply(value));
			} else {
				//noinspection deprecation
				CookieManager.getInstance().removeSessionCookie();
				result.apply(true);
			}
		});
	}

	/**
	 * Status-only responses keep an empty body and an empty JSON object, so callers can call
	 * optString on responseJson without null checks.
	 */
	public static class Response {

		public RequestState responseStatus;

		// контент ответа, полученного после онлайн-запроса
		public String responseBody = "";
		public JSONObject responseJson = new JSONObject();

		public Response(RequestState status) {
			this.responseStatus = status;
		}
	}

	// endregion

}
