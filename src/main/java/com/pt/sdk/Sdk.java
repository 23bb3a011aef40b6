package com.pt.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The SDK builder. When the App is up, create an instance of this class early
 * to initialize the SDK.
 */
public class Sdk {

    /**
     * Release version information.
     */
    public static final String API_VERSION_LABEL = "5.3.3";

    /**
     * API level of this release.
     */
    public static final int API_LEVEL = 8;

    /**
     * Created eagerly when the class loads, and getInstance always returns this same object.
     */
    private static Sdk ourInstance = new Sdk();
    protected boolean mIsInitialized = false;
    protected String mApiKey;

    private Sdk() {

    }

    /**
     * Initializes the SDK.
     *
     * @param ctx android context
     * @return SDK module initialization status
     */
    public int initialize(Context ctx) {
        // The context is not used. The call only sets the flag and always returns 0.
        mIsInitialized = true;
        Log.i("PT", String.format("PT SDK version:%s,%d",API_VERSION_LABEL, API_LEVEL));
        return 0;
    }

    public static Sdk getInstance() {
        return ourInstance;
    }

    protected boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Sets the given API key.
     *
     * @param apiKey the apiKey string
     * @return the SDK instance.
     */
    public Sdk setApiKey(String apiKey) {
        // The key is stored as given, without checks. Returning this allows chaining after
        // getInstance().
        mApiKey = apiKey;
        return this;
    }

    /**
     * Gets the API key.
     *
     * @return the API key string
     */
    public String getApiKey() {
        return mApiKey;
    }
}
