/*
 * Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android), which is not served.
 * It only lets the code run: reports go to the Android log, nothing leaves the device.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable t) {
        Log.w(TAG, "logException", t);
    }

    public static void setLong(String key, long value) {
        Log.d(TAG, key + "=" + value);
    }

    /** setUserIdentifier under its shrunk name. */
    public static void a(String identifier) {
        Log.d(TAG, "user=" + identifier);
    }
}
