/*
 * Turns a path and query map into a URL on the configured server and adds the account's cookies
 * and the client identifier header to each request. The newGet, newPost, newPut and newDeleteCall
 * methods only choose the method and body. execute runs the call and converts both I/O failures
 * and refusals into the app's own exceptions.
 */
package com.solnonia.vtlib.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.solnonia.vtlib.api.parsers.RequestQueue;
import com.solnonia.vtlib.exceptions.VtAuthenticationException;
import com.solnonia.vtlib.exceptions.VtIoException;
import com.solnonia.vtlib.preferences.VtDevicePreferences;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's client of its backend. A path becomes a URL on the server the device preferences name
 * (http or https, server, port); a request for an account carries the cookies of its last sign-in
 * (JSESSIONID is the account's auth token). A refused request (401, 403) throws
 * VtAuthenticationException, a failed connection VtIoException; other answers go to the caller.
 */
public final class OkHttpHelper {
    private final OkHttpClient client;
    private final VtDevicePreferences preferences;
    private final AccountManager accountManager;
    private final RequestQueue queue;

    public OkHttpHelper(OkHttpClient client, VtDevicePreferences preferences, AccountManager accountManager, RequestQueue queue) {
        this.client = client;
        this.preferences = preferences;
        this.accountManager = accountManager;
        this.queue = queue;
    }

    /**
     * addPathSegments splits on '/', so "api/workorders/5" becomes three segments; a null map adds
     * no query string, and OkHttp encodes the keys and values.
     */
    public HttpUrl buildUrl(String path, Map<String, String> queryStringParams) {
        HttpUrl.Builder url = new HttpUrl.Builder()
                .scheme(preferences.isUseHttpsProtocol() ? "https" : "http")
                .host(preferences.getServer())
                .port(preferences.getPort())
                .addPathSegments(path);
        if (queryStringParams != null) {
            for (Map.Entry<String, String> param : queryStringParams.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return url.build();
    }

    public String getCookie(Account account) {
        // peekAuthToken reads the token already stored for the account and does not start a new
        // sign-in.
        String cookie = "JSESSIONID=" + accountManager.peekAuthToken(account, "Full access");
        String others = accountManager.getUserData(account, "GENERIC_COOKIES_TOKEN");
        // Other cookies are appended after "; ", e.g. token abc and "x=1" give "JSESSIONID=abc;
        // x=1".
        return TextUtils.isEmpty(others) ? cookie : cookie + "; " + others;
    }

    /** A POST of the body, or a GET without one, for the account. */
    public Request buildCall(Account account, String path, RequestBody body, Map<String, String> queryStringParams) {
        // The method follows the body: null means GET, because OkHttp refuses a GET that has a
        // body.
        return request(account, buildUrl(path, queryStringParams), body == null ? "GET" : "POST", body);
    }

    private Request request(Account account, HttpUrl url, String method, RequestBody body) {
        return new Request.Builder().url(url).method(method, body)
                .header("Cookie", getCookie(account))
                .header("X-Client-Identifier", MediaTypeFactory.getClientIdentifier())
                .build();
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }

    public Call newGet(Account account, String path, Map<String, String> queryStringParams) {
        return newCall(request(account, buildUrl(path, queryStringParams), "GET", null));
    }

    public Call newUrlGet(Account account, String url) {
        // Takes a full URL, so the server, port and scheme from the preferences are not applied;
        // HttpUrl.get throws IllegalArgumentException on a malformed URL.
        return newCall(request(account, HttpUrl.get(url), "GET", null));
    }

    public Call newPost(Account account, String path, RequestBody body, Map<String, String> queryStringParams) {
        return newCall(request(account, buildUrl(path, queryStringParams), "POST", body));
    }

    public Call newPut(Account account, String path, RequestBody body, Map<String, String> queryStringParams) {
        return newCall(request(account, buildUrl(path, queryStringParams), "PUT", body));
    }

    public Call newDeleteCall(Account account, String path, Map<String, String> queryStringParams) {
        return newCall(request(account, buildUrl(path, queryStringParams), "DELETE", null));
    }

    public Response execute(Request request) {
        return execute(newCall(request));
    }

    /** The response of the call; the caller closes it. */
    public Response execute(Call call) {
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Wraps the checked IOException in the app's exception, so callers need no throws
            // clause.
            throw new VtIoException(e.getMessage(), e);
        }
        if (response.code() == 401 || response.code() == 403) {
            // Closed before throwing, because the caller never receives this response and its
            // connection would otherwise stay held.
            response.close();
            throw new VtAuthenticationException("Refused by the server: " + response.code());
        }
        return response;
    }

    public static final class MediaTypeFactory {
        private MediaTypeFactory() {
        }

        public static MediaType getPdfMediaType() {
            return MediaType.get("application/pdf");
        }

        public static MediaType getImageMediaType() {
            return MediaType.get("image/jpeg");
        }

        /**
         * The default media type is the PDF one.
         */
        public static MediaType getMediaType() {
            return getPdfMediaType();
        }

        /** Names the app to the server in the X-Client-Identifier header. */
        public static String getClientIdentifier() {
            return "vtlib-android";
        }
    }
}
