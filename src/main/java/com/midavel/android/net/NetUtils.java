/*
 * Manages how the app trusts server certificates and makes HTTP requests, and writes
 * device-information cookies. init or initWithoutAccountStorage must run first: they fill the key
 * store fields and call initWithKeyStoresProvided. That method builds one trust manager from up to
 * three key stores and installs it as the process-wide HttpsURLConnection default and on the
 * shared OkHttp builder. Adding certificates, temporarily or permanently, rebuilds that trust
 * setup and fires invalidCertificateAdded so subscribers can react. Requests go through httpGet
 * (HttpURLConnection, with header filtering and a certificate retry) or through OkHttp clients
 * copied from the shared builder.
 */
package com.midavel.android.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.lang.Runnable1;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class NetUtils {
	/**
	 * Emits a null item at the end of every initWithKeyStoresProvided run, which covers init and
	 * each certificate addition.
	 */
	private static PublishSubject<?> invalidCertificateAdded = PublishSubject.create();
	public static PublishSubject<?> onInvalidCertificateAdded(){
		return invalidCertificateAdded;
	}
	/**
	 * Shared builder created once by the first initWithKeyStoresProvided call; later calls only
	 * swap its SSL socket factory, so cookie jar and timeouts persist.
	 */
	private static OkHttpClient.Builder okBuilder;
	/**
	 * 60 000 ms, used for OkHttp connect, read and write timeouts and for the HttpURLConnection
	 * connect timeout.
	 */
	private static long defaultTimeoutMillis = 60 * 1000;
	private static KeyStore builtinKeyStore;
	private static KeyStore appKeyStore;
	private static KeyStore runtimeTempKeyStore;
	private static X509TrustManager trustManager;
	private static File appKeyStoreBaseDirectory;
	private static File appKeyStorePath;
	/**
	 * Boxed so that null means "not yet read"; unboxing it in serverCertificatesValidationEnabled
	 * before any init call throws a NullPointerException.
	 */
	private static Boolean validateServerCertificates;

	public static synchronized void init(Context context) {
		WebkitCookieManagerProxy.init();
		// Reads the resource only when unset, so a value given earlier through
		// setValidateServerCertificates survives init.
		if (validateServerCertificates == null)
			validateServerCertificates = context.getResources()
					.getBoolean(R.bool.validateServerCertificates);
		appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
		appKeyStorePath = new File(appKeyStoreBaseDirectory, "keystore.bks");
		// The builtin store is read with the account storage password, so AccountStorage must be
		// ready before this call.
		builtinKeyStore = loadBuiltinKeyStore(context);
		appKeyStore = loadAppKeyStore();
		// No saved store file, or a load that returned nothing, leaves an empty in-memory store so
		// later permanent additions have a target.
		if (appKeyStore == null) {
			appKeyStore = createEmptyKeyStore();
		}

		// Temporary certificates are dropped on every init because a fresh empty store replaces
		// the old one.
		runtimeTempKeyStore = createEmptyKeyStore();
		initWithKeyStoresProvided();
	}

	/**
	 * Unlike init, this skips the builtin store and the store file, so no password is needed, and
	 * it keeps any app store already in memory. appKeyStorePath is not set here.
	 */
	public static synchronized void initWithoutAccountStorage(Context context) {
		WebkitCookieManagerProxy.init();
		if (validateServerCertificates == null)
			validateServerCertificates = context.getResources()
					.getBoolean(R.bool.validateServerCertificates);
		appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
		if (appKeyStore == null)
			appKeyStore = createEmptyKeyStore();
		runtimeTempKeyStore = createEmptyKeyStore();
		initWithKeyStoresProvided();
	}

	public static boolean isNetworkAvailable(Context c) {
		if (c == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports true whenever an active network entry exists.
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Opens a connection whose trust manager performs no checks, so the handshake completes and
	 * the peer chain can be read even when normal validation would reject it. Only X509 entries
	 * are kept; on an IOException the certificates gathered so far are returned, empty if the
	 * handshake was never reached.
	 */
	public static synchronized X509Certificate[] getServerCertificates(URL url) {
		X509Certificate[] certificates = new X509Certificate[0];
		X509TrustManager tm = new StubTrustManager();
		try {
			OkHttpClient.Builder builder = getOkHttpClientBuilder();
			// Cookies are switched off so this probe neither sends nor stores session cookies.
			OkHttpClient client = builder
					.cookieJar(CookieJar.NO_COOKIES)
					.sslSocketFactory(createSslContext(tm).getSocketFactory(),
							tm).build();
			Request request = new Request.Builder().url(url).build();
			Handshake hs = client.newCall(request).execute().handshake();
			if (hs != null) {
				List<Certificate> cl = hs.peerCertificates();
				for (Certificate c : cl) {
					if (c instanceof X509Certificate)
						certificates = ArrayUtils.add(certificates,
								(X509Certificate) c);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return certificates;
	}

	/**
	 * Builds each HTTPS connection's SSL context from the trust manager current at call time, so
	 * certificates added since init apply here. Only the connect timeout is set.
	 */
	public static synchronized HttpURLConnection setupUrlConnection(URL url)
			throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setUseCaches(false);
		urlConnection.setInstanceFollowRedirects(true);
		// Sets the Host header explicitly from the URL's host.
		urlConnection.setRequestProperty("Host", url.getHost());
		urlConnection.setConnectTimeout((int) defaultTimeoutMillis);
		if (urlConnection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
			SSLContext sc = createSslContext(trustManager);
			httpsUrlConnection.setSSLSocketFactory(sc.getSocketFactory());
			httpsUrlConnection
					.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		}
		return urlConnection;
	}

	/**
	 * Returns the response stream, or null when the URL is malformed, the request fails, or the
	 * headers do not pass the keyValuePairs filter. A null filter accepts any response.
	 */
	public static InputStream httpGet(String targetURL,
							   @Nullable Map<String, List<String>> keyValuePairs) {

		try {
			URL url = new URL(UrlRecognizer.getFinalURL(targetURL));

			// At most two attempts; the second runs only after an SSL handshake failure while
			// certificate validation is off.
			int count = 2;
			InputStream in = null;
			boolean sslError = false;
			IOException e = null;

			while (count-- > 0) {
				try {

					HttpURLConnection connection = setupUrlConnection(url);
					if (connection != null) {
						int response = connection.getResponseCode();
						if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER) {
							URL u = new URL(connection.getHeaderField("Location"));
							if (compareTwoHosts(url.getHost(), u.getHost())) {
								connection = setupUrlConnection(u);
							}
						}

						if (keyValuePairs == null || isFilterSuccess(connection.getHeaderFields(), keyValuePairs)) {
							in = connection.getInputStream();
						} else return in;
					}
				} catch (SSLHandshakeException sslHandshakeException) {
					sslError = true;
					e = sslHandshakeException;
				} catch (IOException iOException) {
					e = iOException;
					in = null;
				}

				if (e != null) {
					Log.e("IOException", "Url: " + url.toString());
					e.printStackTrace();
				}

				if (!sslError || serverCertificatesValidationEnabled()) {
					break;
				}
				// Trusts the server's chain for this process only, then the loop retries with the
				// rebuilt trust manager.
				addCertificatesTemporarily(getServerCertificates(url));
			}
			return in;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each filter key must match: at least one header value for that key equals one of its allowed
	 * values, ignoring case. An empty filter map passes. Example: filter {Content-Type:
	 * [application/json]} against header Content-Type: APPLICATION/JSON returns true; a missing
	 * header key returns false.
	 */
	public static boolean isFilterSuccess(@NonNull Map<String, List<String>> headerFields, @NonNull Map<String, List<String>> keyValuePairs) {
		for(String key : keyValuePairs.keySet()) {
			boolean keyValueMatched = false;
			// Header names are looked up by exact Map key, so name case must match the header
			// map's keys.
			List<String> headerValues = headerFields.get(key);
			if (headerValues != null) {
				for (String curValue : headerValues) {
					for (String filterValue : keyValuePairs.get(key)) {
						if (filterValue.equalsIgnoreCase(curValue)) {
							keyValueMatched = true;
							break;
						}
					}

					if (keyValueMatched) {
						break;
					}
				}
			}

			if (!keyValueMatched) {
				return false;
			}
		}
		return true;
	}

	public static boolean compareTwoHosts(String host2html, String host2redirect) {
		String tmpSourceHost = host2html.startsWith("www.") ? host2html.substring(4) : host2html;
		String tmpRedirectHost = host2redirect.startsWith("www.") ? host2redirect.substring(4) : host2redirect;
		return tmpSourceHost.equalsIgnoreCase(tmpRedirectHost);

	}

	public static synchronized boolean areCertificatesTrusted(
			X509Certificate[] certificates) {
		try {
			// Validates against the current trust manager with auth type "RSA"; any
			// CertificateException yields false.
			trustManager.checkServerTrusted(certificates, "RSA");
			return true;
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static synchronized void addCertificatesTemporarily(
			X509Certificate[] certificates) {
		addCertificates(certificates, runtimeTempKeyStore);
	}

	/**
	 * The context argument is not used; the store is written to appKeyStorePath, which init sets.
	 */
	public static synchronized void addCertificatesPermanently(Context context,
			X509Certificate[] certificates) {
		addCertificates(certificates, appKeyStore);
		writeAppKeyStore();
	}

	/**
	 * Returns the first value whose key matches ignoring case, or "" when the query, key or value
	 * is absent. Splitting on "=" keeps only the second piece, so "a=1=2" gives "1" for key "a".
	 */
	public static String getQueryValue(URL url, String key) {
		final String unknown = "";
		String query = url.getQuery();
		if (query != null) {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				if (key.equalsIgnoreCase(keyValue[0])) {
					return keyValue.length > 1 ? keyValue[1] : unknown;
				}
			}
		}
		return unknown;
	}

	public static OkHttpClient.Builder getOkHttpClientBuilder() {
		// Building and then calling newBuilder returns an independent copy, so callers can change
		// timeouts or authentication without altering the shared builder.
		return okBuilder.build().newBuilder();
	}

	/**
	 * With both login and password, adds basic authorization plus an authenticator for challenge
	 * responses; if either is null, returns a plain client from the shared settings.
	 */
	public static OkHttpClient getUnsafeOkHttpClient(@Nullable String login, @Nullable String password) {
		if (login != null && password != null) {
			return new AdvancedOkHttpClientBuilder(getOkHttpClientBuilder())
					.basicAuthorization(login, password).defaultBuilder()
					.authenticator(new OkHTTPBasicAuthenticator(login, password))
					.build();
		} else {
			return getOkHttpClientBuilder().build();
		}
	}

	public static synchronized boolean serverCertificatesValidationEnabled() {
		return validateServerCertificates;
	}

	public static synchronized void setValidateServerCertificates(
			boolean newValue) {
		validateServerCertificates = newValue;
	}

	/**
	 * Chooses between a trust manager over all loaded key stores and one that performs no checks,
	 * based on the validation flag. It installs the result as the HttpsURLConnection default and
	 * on the OkHttp builder. The OkHttp hostname verifier stays strict in both cases; only the
	 * HttpsURLConnection default is relaxed when validation is off.
	 */
	private static void initWithKeyStoresProvided() {
		trustManager = serverCertificatesValidationEnabled() ? new AdditionalKeyStoresTrustManager(
				getKeyStores()) : new StubTrustManager();
		X509HostnameVerifier hostnameVerifier = serverCertificatesValidationEnabled() ? SSLSocketFactory.STRICT_HOSTNAME_VERIFIER
				: SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

		final SSLContext sc = createSslContext(trustManager);
		final javax.net.ssl.SSLSocketFactory factory = sc.getSocketFactory();

		HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		if (okBuilder != null) {
			okBuilder.sslSocketFactory(factory, trustManager);
		}
		else {
			okBuilder = new OkHttpClient.Builder()
					.cookieJar(WebkitCookieManagerProxy.getInstance())
					.followRedirects(true).followSslRedirects(true)
					.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
					.readTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
					.writeTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
					.connectTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
					.sslSocketFactory(sc.getSocketFactory(), trustManager);
		}

		onInvalidCertificateAdded().onNext(null);
	}

	/**
	 * Keeps the order builtin, app, runtime temporary and skips any that failed to load.
	 */
	private static KeyStore[] getKeyStores() {
		KeyStore[] keyStores = new KeyStore[] {};
		if (builtinKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, builtinKeyStore);
		if (appKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, appKeyStore);
		if (runtimeTempKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, runtimeTempKeyStore);
		return keyStores;
	}

	private static KeyStore loadBuiltinKeyStore(Context context) {
		return createKeyStoreFromStream(context.getResources().openRawResource(
				R.raw.builtin_keystore), keystorePassword().toCharArray());
	}

	private static KeyStore loadAppKeyStore() {
		if (appKeyStorePath.exists()) {
			try {
				return createKeyStoreFromStream(new FileInputStream(
						appKeyStorePath), keystorePassword().toCharArray());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static KeyStore createEmptyKeyStore() {
		return createKeyStoreFromStream(null, null);
	}

	/**
	 * A null stream with a null password yields an empty initialised store. On any failure the
	 * error is printed and the result is null or a store that was never loaded, and callers
	 * receive it as is.
	 */
	private static KeyStore createKeyStoreFromStream(InputStream is,
			char[] password) {
		KeyStore result = null;
		Exception exception = null;

		try {
			result = KeyStore.getInstance("BKS");
			result.load(is, password);
		} catch (KeyStoreException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (CertificateException e) {
			exception = e;
		} catch (Exception e) {
			exception = e;
		}

		if (exception != null)
			exception.printStackTrace();

		return result;
	}

	/**
	 * Uses no key managers, so no client certificate is offered; returns null if TLS is
	 * unavailable or init fails.
	 */
	private static SSLContext createSslContext(TrustManager trustManager) {
		Exception exception = null;

		SSLContext result = null;
		try {
			result = SSLContext.getInstance("TLS");
			TrustManager[] tr = { trustManager };
			result.init(null, tr, new java.security.SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (KeyManagementException e) {
			exception = e;
		}

		if (exception != null)
			exception.printStackTrace();

		return result;
	}

	/**
	 * Uses the certificate's string form as alias, so adding the same certificate twice overwrites
	 * one entry. The trust manager is rebuilt afterward so the new entries take effect at once.
	 */
	private static synchronized void addCertificates(
			X509Certificate[] certificates, KeyStore keyStore) {
		for (X509Certificate certificate : certificates) {
			try {
				keyStore.setCertificateEntry(certificate.toString(),
						certificate);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}

		initWithKeyStoresProvided();
	}

	/**
	 * Creates the directory and file as needed, writes the whole app store with the account
	 * storage password, and always closes the stream; failures are only printed.
	 */
	private static void writeAppKeyStore() {
		appKeyStoreBaseDirectory.mkdirs();
		Exception exception = null;
		FileOutputStream outputStream = null;
		try {
			if (!appKeyStorePath.exists())
				appKeyStorePath.createNewFile();
			outputStream = new FileOutputStream(appKeyStorePath);
			appKeyStore.store(outputStream, keystorePassword().toCharArray());
		} catch (IOException e) {
			exception = e;
		} catch (KeyStoreException e) {
			exception = e;
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (CertificateException e) {
			exception = e;
		}

		if (exception != null)
			exception.printStackTrace();

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String keystorePassword() {
		return AccountStorage.getKeystorePassword();
	}

	/**
	 * Every check returns without throwing, so any chain is accepted; getAcceptedIssuers is empty.
	 */
	private static class StubTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}

	/**
	 * Writes the platform cookies for the base URL before the GET. Returns null when the request
	 * gives no stream or reading fails.
	 */
	public static JSONObject getAppMapJson(AppActivity activity, URL baseUrl) {
		URL url = Utils.appendUrlPath(baseUrl, Utils.getCheckoutUrlPath());
		setPlatformInformationCookies(activity, baseUrl);
		InputStream inputStream = NetUtils.httpGet(url.toString(), null);
		if (inputStream != null) {
			try {
				return (JSONObject) JsonStreamIO.INSTANCE.read(inputStream);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}

	public static void setPlatformInformationCookies(AppActivity activity, String url){
		try {
			setPlatformInformationCookies(activity, new URL(url));
		}catch (MalformedURLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to version "0" if the package info cannot be read. Each value is set as a cookie
	 * scoped to the URL's host, and the sync call at the end flushes the cookie store.
	 */
	public static void setPlatformInformationCookies(AppActivity activity, URL url) {
		Log.d("AuthRequest", "Trying to write additional cookies...");
		String version;
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			version = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "0";
		}
		final CookieSetter cookieSetter = new CookieSetter(CookieManager.getInstance(), url);
		cookieSetter.set("Bitrix-Platform", "android");
		cookieSetter.set("Bitrix-Platform-Version", Integer.toString(Build.VERSION.SDK_INT));
		cookieSetter.set("MOBILE_DEVICE", "Android");
		cookieSetter.set("MOBILE_SYSTEM_VERSION", Integer.toString(Build.VERSION.SDK_INT));
		cookieSetter.set("MOBILE_API_VERSION", BitrixMobile.API_VERSION);
		cookieSetter.set("MOBILE_APP_VERSION", version);
		cookieSetter.set("MOBILE_SCALE", Float.toString(activity.displayInfo.getScaleFactor()));
		cookieSetter.set("MOBILE_RESOLUTION_WIDTH", Integer.toString(activity.displayInfo.getWidth()));
		cookieSetter.set("MOBILE_RESOLUTION_HEIGHT", Integer.toString(activity.displayInfo.getHeight()));
		cookieSetter.set("PG_VERSION", "5.1.1");
		cookieSetter.set("MOBILE_SCREEN_CATEGORY", Utils.getCookieValueForScreenSizeConfiguration(activity.displayInfo.getScreenSizeConfiguration()));
		cookieSetter.set("IS_WEBRTC_SUPPORTED", "Y");
		cookieSetter.set("IS_BXSCRIPT_SUPPORTED", "Y");
		Log.d("AuthRequest", "The additional cookies has been written!");
		CookieSyncManager.getInstance().sync();
	}

	private static class CookieSetter {
		private final CookieManager cookieManager;
		private final URL url;

		public CookieSetter(CookieManager cookieManager, URL url) {
			this.cookieManager = cookieManager;
			this.url = url;
		}

		public void set(String key, String value) {
			// Uses the host both as the target URL and as the cookie domain.
			cookieManager.setCookie(url.getHost(), makeDomainCookie(url.getHost(), key, value));
		}
	}

	private static String makeDomainCookie(String domain, String key, String value) {
		// For example ("a.test", "K", "V") produces "K=V; domain=a.test".
		return String.format("%s=%s; domain=%s", key, value, domain);
	}
	
	/**
	 * Web links are fetched asynchronously and written under a new name; other links are resolved
	 * through handleKnownProtocols and copied synchronously, keeping the original file name.
	 * onSuccess runs with the written file; onError may be null.
	 */
	public static void downloadFile(String link, File downloadPath, @NotNull Runnable1<File> onSuccess, Runnable1<Throwable> onError) {
		if (isExternal(link)) {
			// Download from web
			enqueueRequest(link, response -> {
				// The name gets a timestamp suffix so repeated downloads do not overwrite each
				// other. Example: "Photo.JPEG" becomes "Photo_<millis>.jpeg", and an empty name
				// becomes "bx_<millis>.jpg".
				String fileName = getFileName(response);


				String ext = FilenameUtils.getExtension(fileName);
				String base = FilenameUtils.getBaseName(fileName);
				if (base.isEmpty()) base = "bx";
				if (ext.isEmpty()) {
					ext = "jpg";
				} else {
					ext = ext.toLowerCase();
				}

				fileName = base + "_" + System.currentTimeMillis() + "." + ext;

				BufferedSink sink;
				try {
					final File downloadFilePath = new File(downloadPath, fileName);
					sink = Okio.buffer(Okio.sink(downloadFilePath));
					// Streams the whole body to disk; this runs on OkHttp's callback thread, not
					// the caller's.
					sink.writeAll(response.body().source());
					sink.close();
					onSuccess.run(downloadFilePath);
				} catch (IOException e) {
					if (onError != null) onError.run(e);
				}

			}, onError);
		} else {
			// Local file or asset
			File srcFile = new File(URI.create(UrlRecognizer.handleKnownProtocols(link)));
			File destFile = new File(downloadPath, FilenameUtils.getName(link));
			Utils.copyFile(srcFile, destFile);
			onSuccess.run(destFile);
		}
	}

	/**
	 * Only links starting with "http" are sent; others go straight to onError. Non-2xx responses
	 * or a missing body are reported as a RuntimeException; on success the open response goes to
	 * onSuccess, which must read the body.
	 */
	public static void enqueueRequest(String url, @NotNull Runnable1<Response> onSuccess, Runnable1<Throwable> onError) {
		if (isExternal(url)) {
			getOkHttpClientBuilder().build().newCall(new Request.Builder().url(url).build())
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						if (onError != null) onError.run(e);
					}

					@Override
					public void onResponse(Call call, Response response) {
						if (response.isSuccessful() && response.body() != null) {
							onSuccess.run(response);
						} else {
							if (onError != null)  onError.run(new RuntimeException("Failed to download: " + url));
						}
					}
				});
		} else {
			if (onError != null) onError.run(new RuntimeException("Url is internal: " + url));
		}
	}

	/*
	From the "Content-Disposition" header, or the last segment of the request path
	 */
	@NotNull
	public static String getFileName(Response response) {
		// A case-insensitive regex takes the text after "filename=", dropping surrounding quotes;
		// for example, `attachment; filename="report.pdf"` gives "report.pdf". Without that
		// parameter, the last segment of the encoded request path is used.
		if (response == null) return "";
		final String disposition = response.header("Content-Disposition", "");
		if (disposition.toLowerCase().contains("filename=")) {
			return disposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
		} else {
			return Uri.parse(response.request().url().encodedPath()).getLastPathSegment();
		}
	}

	@Contract("null -> false")
	public static boolean isExternal(String link) {
		// The prefix check is case-sensitive, covers both http and https, and returns false for
		// null.
		return link != null && link.startsWith("http");
	}
}
