/*
 * Runs one XHR-style request through OkHttp and reports upload progress, download progress and the
 * final outcome on the onProgress and onComplete streams of the base class. send resolves the URL
 * and waits for a session from Authorization. Inside that callback it sets the CSRF header from
 * the session, builds the request with a sessid added to the POST body or the GET query, copies
 * every stored header onto it, and enqueues it. abort and destroy set the shared aborted flag and
 * cancel the current call, and the session callback checks that flag before it builds anything.
 */
package com.midavel.android.net.ajax;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;
import com.midavel.tools.okhttp.ProgressRequestBody;
import com.midavel.tools.okhttp.ProgressResponseBody;
import com.googlecode.totallylazy.Triple;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class OkHttpAjaxClient extends BaseAjaxClient
{
	private OkHttpClient client;
	private Call         call;
	/**
	 * Volatile because abort or destroy may set it on one thread while the session callback reads
	 * it on another.
	 */
	private volatile boolean aborted;
	private XHRInterceptor interceptor;

	@Nullable
    private String debuggerName;
	
	public OkHttpAjaxClient(XHRInterceptor interceptor) {
		this(interceptor, null);
	}
	
	public OkHttpAjaxClient(XHRInterceptor interceptor, @Nullable String debuggerName)
	{
		// Must be assigned before the client is built, because makeClientBuilder installs this
		// interceptor as the authenticator.
		this.interceptor = interceptor;
		this.debuggerName = debuggerName;

		// A non-empty debugger name wraps the builder so the client is tied to that JS context
		// debugger; null or "" builds a plain client.
		client = !TextUtils.isEmpty(debuggerName)
				? new AdvancedOkHttpClientBuilder(makeClientBuilder()).jsContextDebugger(debuggerName).build()
				: makeClientBuilder().build();
	}

	@Override
	public void destroy()
	{
		aborted = true;
		if (call != null) {
			call.cancel();
			call = null;
		}

		interceptor = null;
		requestHeaders.clear();
		super.destroy();
	}

	private OkHttpClient.Builder makeClientBuilder(){
		return NetUtils.getOkHttpClientBuilder()
				.authenticator(interceptor)
				.addNetworkInterceptor(chain -> {
					Response originalResponse = chain.proceed(chain.request());
					// Only successful responses are wrapped for download progress, tagged 101; the
					// last flag is true only when the length is known, so a length of -1 reports
					// false.
					if (originalResponse.isSuccessful()) {
						return originalResponse.newBuilder()
								.body(new ProgressResponseBody(
										originalResponse.body(),
										(bytesRead, contentLength, done) -> onProgress.onNext(
												new Pair<>(
														101,
														createProgressEvent(
																bytesRead,
																contentLength,
																contentLength > 0))))
								).build();
					}

					return originalResponse;
				});
	}

	@Override
	public void send(String data, boolean withSession)
	{
		URL objUrl = UrlRecognizer.get(url).getObjUrl();

		// An unparsable URL completes at once with an exception and no status or body, and no
		// session is requested.
		if (objUrl == null) {
			onComplete.onNext(
					Triple.triple(null, null, new RuntimeException("OkHttpAjaxClient.send error. " +
							"Url is malformed:"))
			);

			return;
		}

		// Headers and the request are built inside the session callback because the CSRF token is
		// only known once the session arrives; an abort meanwhile drops the request.
		aborted = false;
		Authorization.getSession(objUrl, debuggerName, session -> {
			if (aborted) return;
			// This writes into the shared requestHeaders map, so the token stays there for later
			// sends until destroy clears it.
			setRequestHeader("X-Bitrix-Csrf-Token", session);

			Request.Builder reqBuilder = createRequestBuilder(objUrl, data, session, withSession);

			for (String headerName : requestHeaders.keySet()) {
				reqBuilder.header(headerName, requestHeaders.get(headerName));
			}

			call = client.newCall(reqBuilder.build());
			call.enqueue(new Callback()
			{
				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e)
				{
					onComplete.onNext(Triple.triple(null, null, e));
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException
				{
					// The whole body is read into memory, and a missing body is reported as "".
					String body = response.body() != null ? response.body().string() : "";
					onComplete.onNext(Triple.triple(response.code(), body, null));
				}
			});
		});
	}

	@Override
	public void abort()
	{
		aborted = true;
		if (call != null) {
			call.cancel();
			call = null;
		}
	}

	@SuppressWarnings("ConstantConditions")
	protected Request.Builder createRequestBuilder(URL apiUrl, String data, String sessid, boolean withSession)
	{
		Request.Builder reqBuilder = new Request.Builder().url(apiUrl);

		if (TextUtils.equals(method, "POST")) {
			if (withSession) {
				// Any earlier sessid pairs are dropped before the fresh one is appended, for
				// example "a=1&sessid=old" with session S becomes "a=1&sessid=S", and empty data
				// becomes "sessid=S".
				data = (!TextUtils.isEmpty(data) ? removeDuplicateSessidQuery(data) + "&" : "")
					+ "sessid=" + sessid;
			}
			else {
				if (TextUtils.isEmpty(data)) {
					data = "";
				}
			}

			reqBuilder.post(createProgressRequestBody(RequestBody.create(findContentType(), data)));
		} else if (TextUtils.equals(method, "GET")) {
			// For GET the data is ignored and a fresh builder is returned; setQueryParameter
			// replaces any sessid already in the URL.
			return addSessionToGetParams(reqBuilder.build().url(), sessid);
		}

		return reqBuilder;
	}

	@NonNull
	private String removeDuplicateSessidQuery(String data) {
		//filter out "sessid=" params
		List<String> urlParts = new ArrayList<>();
		// Example: "sessid=x&b=2&c=3" keeps "b=2" and "c=3" and joins them back as "b=2&c=3".
		for (String part : data.split("&")) {
			if (!part.startsWith("sessid=")) {
				urlParts.add(part);
			}
		}
		return StringUtils.join(urlParts, "&");
	}

	RequestBody createProgressRequestBody(RequestBody original) {
		// Upload progress is tagged 100 and always passes true for the third argument, whatever
		// the content length is.
		return new ProgressRequestBody(
				original,
				(bytesRead, contentLength, done) ->
						onProgress.onNext(new Pair<>(100,
								createProgressEvent(bytesRead, contentLength, true))));
	}

	Request.Builder addSessionToGetParams(HttpUrl httpUrl, String sessid) {
		return new Request.Builder()
				.url(
						httpUrl.newBuilder()
								.setQueryParameter("sessid", sessid)
								.build()
				);
	}
}
