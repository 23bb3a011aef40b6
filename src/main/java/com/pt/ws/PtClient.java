/*
 * Sends HTTP requests to the device web service and wraps each reply's status and body in a
 * PtResponse. Every request built from a service name first resolves the scheme and host through
 * setServer, so the "service.url" property redirects those calls. get and the first post also add
 * the device-api path, a dev or prod stage chosen from TrackerService, and the API key header.
 * Each call opens a connection into the shared mConnection field and reads a body only for status
 * 200 or 400. It disconnects in finally, and an IOException is logged and yields null.
 */
package com.pt.ws;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pt.sdk.Configuration;
import com.pt.sdk.TrackerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This is a client for web server
 */
public class PtClient {

    /**
     * Sent as the x-api-key header by get and post(service, ...). put and post(Uri, ...) do not
     * send it.
     */
    private final String mApiKey;
    /**
     * Holds the connection of the latest call so finally can disconnect it. Each call overwrites
     * it.
     */
    HttpURLConnection mConnection;

    // This is the base URI and will be used to derive all requests.
    public static final String SCHEME = "https";
    public static final String HOST = "api.device-service.example";

    public static final String API_NAME = "device-api";
    public static final String DIAG_API_NAME = "diags-api";
    public static final String PROD_STAGE = "prod";
    public static final String DEV_STAGE = "dev";
    public static final String TRIAL_STAGE = "trial";
    public static final String TAG = "WS";

    /**
     * The server asked: the "service.url" property when one is set (e.g. http://127.0.0.1:18081, a
     * server on this machine), else the vendor's.
     */
    private static void setServer(Uri.Builder builder) {
        String url = Configuration.mStringProps.get("service.url");
        if (TextUtils.isEmpty(url)) {
            builder.scheme(SCHEME).authority(HOST);
        } else {
            Uri base = Uri.parse(url);
            // Only the scheme and authority of the configured URL are kept. Any path it carries is
            // dropped because callers append their own.
            builder.scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
        }
    }

    /**
     * Private, so instances come only from ParamsBuilder.build.
     */
    private PtClient(ParamsBuilder builder) {
        // Get the config fields that we need.
        mApiKey = builder.mApiKey;
    }

    public PtResponse get(String service, String param) {
        Uri.Builder builder = new Uri.Builder();
        setServer(builder);
        builder.appendPath(API_NAME);
        // The stage segment follows the API name, so dev mode changes only that one path element.
        if (TrackerService.getInstance().isDevMode()) {
            builder.appendPath(DEV_STAGE);
        } else {
            builder.appendPath(PROD_STAGE);
        }

        BufferedReader reader = null;
        StringBuffer buffer;
        try {
            // encodedQuery takes param verbatim, so the caller must already have encoded its
            // values.
            Uri uri = builder.appendPath(service).encodedQuery(param).build();
            URL url = new URL(uri.toString());
            // The cast to HttpsURLConnection is made only when the scheme is https. A configured
            // http server gets a plain connection.
            if(url.getProtocol().toLowerCase().equals(SCHEME)){
                mConnection = (HttpsURLConnection) url.openConnection();
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("GET");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");
            Log.d(TAG, "GET " + uri.toString());
            mConnection.connect();

            int statusCode = mConnection.getResponseCode();
            Log.d(TAG, "STATUS: " + statusCode);
            // Only 200 and 400 carry a body to the caller. A 404, for example, returns status 404
            // with an empty string.
            if (statusCode != 200 && statusCode != 400) {
                return new PtResponse(statusCode, "");
            }

            // A 400 body is read from the error stream, because HttpURLConnection exposes
            // error-status bodies there rather than through getInputStream.
            InputStream input = (statusCode == 400) ? mConnection.getErrorStream() : mConnection.getInputStream();
            buffer = new StringBuffer();
            // getErrorStream can return null when the server sent no body, which yields an empty
            // string.
            if(null == input) {
                return new PtResponse(statusCode, "");
            } else {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while(null != (line = reader.readLine())) {
                    // Each line gets a trailing newline back, so a one-line body "[]" comes out as
                    // "[]\n".
                    buffer.append(line + "\n");
                }

                return new PtResponse(statusCode, buffer.toString());
            }

        } catch (IOException e) {
            // Falls through to return null after finally has disconnected and closed the reader.
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if(null != mConnection) {
                mConnection.disconnect();
            }
            if(null != reader) {
                try {
                    reader.close();
                }  catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * HTTP POST
     */
    public PtResponse post(String service, String param, String json) {
        Uri.Builder builder = new Uri.Builder();
        setServer(builder);
        builder.appendPath(API_NAME);
        if (TrackerService.getInstance().isDevMode()) {
            builder.appendPath(DEV_STAGE);
        } else {
            builder.appendPath(PROD_STAGE);
        }

        BufferedReader reader = null;
        StringBuffer buffer;
        try {
            Uri uri = builder.appendPath(service).encodedQuery(param).build();
            URL url = new URL(uri.toString());
            if(url.getProtocol().toLowerCase().equals(SCHEME)) {
                mConnection = (HttpsURLConnection) url.openConnection();
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            Log.d(TAG, "POST " + uri.toString());
            Log.d(TAG, "Body " + json);
            mConnection.connect();

            // The body must be written and closed before getResponseCode, which completes the
            // request and waits for the reply.
            OutputStream output = mConnection.getOutputStream();
            output.write(json.getBytes("UTF-8"));
            // Closing the stream here ends the upload. The connection itself is disconnected in
            // finally.
            output.close();

            int statusCode = mConnection.getResponseCode();

            Log.d(TAG, "STATUS: " + statusCode);
            if (statusCode != 200 && statusCode != 400) {
                return new PtResponse(statusCode, "");
            }

            InputStream input = mConnection.getInputStream();
            buffer = new StringBuffer();
            if(null == input) {
                return new PtResponse(statusCode, "");
            } else {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while(null != (line = reader.readLine())) {
                    buffer.append(line + "\n");
                }

                return new PtResponse(200, buffer.toString());
            }

        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if(null != mConnection) {
                mConnection.disconnect();
            }
            if(null != reader) {
                try {
                    reader.close();
                }  catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * HTTP PUT; the fourth argument is not used.
     */
    protected PtResponse put(String service, String key, String param, String ignored, String json) {
        Uri.Builder builder = new Uri.Builder();
        setServer(builder);
        builder.appendPath(service);
        builder.appendPath(key);
        builder.appendEncodedPath(param);

        BufferedReader reader = null;
        StringBuffer buffer;
        try {
            Uri uri = builder.build();
            URL url = new URL(uri.toString());
            if(url.getProtocol().toLowerCase().equals(SCHEME)){
                mConnection = (HttpsURLConnection) url.openConnection();
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("PUT");
            // Declared as application/text rather than JSON, unlike the other requests.
            mConnection.setRequestProperty("Content-Type", "application/text");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            Log.d(TAG, "PUT " + uri.toString());
            Log.d(TAG, "Body " + json);
            mConnection.connect();

            OutputStream output = mConnection.getOutputStream();
            output.write(json.getBytes("UTF-8"));
            output.close();

            int statusCode = mConnection.getResponseCode();

            Log.d(TAG, "STATUS: " + statusCode);
            if (statusCode != 200 && statusCode != 400) {
                return new PtResponse(statusCode, "");
            }

            InputStream input = mConnection.getInputStream();
            buffer = new StringBuffer();
            if(null == input) {
                return new PtResponse(statusCode, "");
            } else {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while(null != (line = reader.readLine())) {
                    // Unlike get and post, lines are joined without newlines, so a multi-line body
                    // comes back as one line.
                    buffer.append(line);
                }

                return new PtResponse(200, buffer.toString());
            }

        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if(null != mConnection) {
                mConnection.disconnect();
            }
            if(null != reader) {
                try {
                    reader.close();
                }  catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * HTTP POST
     */
    public PtResponse post(Uri uri, String json) {
        BufferedReader reader = null;
        StringBuffer buffer;
        try {
            URL url = new URL(uri.toString());
            if(url.getProtocol().toLowerCase().equals(SCHEME)) {
                mConnection = (HttpsURLConnection) url.openConnection();
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            Log.d(TAG, "POST " + uri.toString());
            Log.d(TAG, "Body " + json);
            mConnection.connect();

            OutputStream output = mConnection.getOutputStream();
            // getBytes("UTF-8") fixes the encoding regardless of the platform default.
            output.write(json.getBytes("UTF-8"));
            output.close();

            int statusCode = mConnection.getResponseCode();

            Log.d(TAG, "STATUS: " + statusCode);
            if (statusCode != 200 && statusCode != 400) {
                return new PtResponse(statusCode, "");
            }

            InputStream input = mConnection.getInputStream();
            buffer = new StringBuffer();
            if(null == input) {
                return new PtResponse(statusCode, "");
            } else {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while(null != (line = reader.readLine())) {
                    buffer.append(line + "\n");
                }
                return new PtResponse(200, buffer.toString());
            }
        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if(null != mConnection) {
                mConnection.disconnect();
            }
            if(null != reader) {
                try {
                    reader.close();
                }  catch (IOException e) {
                }
            }
        }
        return null;
    }


    /**
     * Carries the API key into the client. Its constructor is package-private, so only code in
     * com.pt.ws, such as FirmwareMgt, can create one.
     */
    public static class ParamsBuilder {

        protected String mApiKey;
        ParamsBuilder(String apiKey)    {   mApiKey = apiKey;   }
        /**
         * Each build returns a new PtClient with its own connection field.
         */
        public PtClient build()            {   return new PtClient(this);     }
    }
}
