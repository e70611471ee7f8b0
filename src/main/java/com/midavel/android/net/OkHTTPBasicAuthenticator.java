/*
 * OkHttp calls authenticate after an authentication challenge: returning a request retries with
 * it, and returning null stops retrying and delivers the challenge response.
 */
package com.midavel.android.net;

import java.nio.charset.Charset;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a 401 challenge with the account's login and password (HTTP Basic), once.
 */
class OkHTTPBasicAuthenticator implements Authenticator {

    private final String login;
    private final String password;

    OkHTTPBasicAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Builds "Basic " followed by Base64 of login:password, encoded in the platform default
        // charset.
        final String credentials = Credentials.basic(login, password, Charset.defaultCharset());
        // If the refused request already carried exactly this header, a retry would fail again, so
        // retrying stops.
        if (credentials.equals(response.request().header("Authorization"))) {
            return null; // these credentials were already refused
        }
        return response.request().newBuilder().header("Authorization", credentials).build();
    }
}
