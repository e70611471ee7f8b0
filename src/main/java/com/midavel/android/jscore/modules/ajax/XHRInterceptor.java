/*
 * An OkHttp Authenticator that answers an authentication challenge by retrying once with Basic
 * credentials from the stored account. Returning null tells OkHttp to give up and pass the failing
 * response on.
 */
package com.midavel.android.jscore.modules.ajax;

import android.content.Context;
import android.support.annotation.Nullable;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import java.nio.charset.Charset;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the portal's 401 to a JS request with the stored account's Basic credentials, once per
 * request and only for the account's own host.
 */
public class XHRInterceptor implements Authenticator {

    private final Context context;

    public XHRInterceptor(Context context) {
        // Keeps the application context so the interceptor does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) {
        // A prior response means this is already a retry, and an existing Authorization header
        // means the credentials were refused. Stopping in either case prevents an endless retry
        // loop.
        if (response.priorResponse() != null || response.request().header("Authorization") != null) {
            return null;
        }
        // The account is read on every challenge, so changed credentials apply to the next
        // request.
        UserAccount account = AccountStorage.fromPreferences(context);
        if (account == null || account.login == null || account.password == null || account.serverUrl == null
                || !account.serverUrl.getHost().equalsIgnoreCase(response.request().url().host())) {
            return null;
        }
        // Encodes "login:password" with the platform's default charset.
        String credential = Credentials.basic(account.login, account.password, Charset.defaultCharset());
        return response.request().newBuilder().header("Authorization", credential).build();
    }
}
