/*
 * Reports a failed remote PDF delete request. The shared INSTANCE is passed to RxJava as an error
 * consumer. It casts each error to Throwable and wraps it with a tagged message. It then logs the
 * result to Logcat, Crashlytics and the app error reporter.
 */
package com.solnonia.vtlib.api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.VtReportErrorException;

import io.reactivex.functions.Consumer;

final class DriverDailyDeleteErrorHandler<T> implements Consumer {
    public static final DriverDailyDeleteErrorHandler INSTANCE = new DriverDailyDeleteErrorHandler();

    @Override
    public final void accept(Object error) {
        reportDeleteError((Throwable) error);
    }

    public final void reportDeleteError(Throwable cause) {
        // The message prefix comes from the uploader's TAG, so these reports share its log tag.
        VtReportErrorException ex = new VtReportErrorException(DriverDailyUploader.getTAG() + ".Failed to sent delete DriverDaily PDF request", cause);
        Log.e(DriverDailyUploader.getTAG(), ex.getMessage(), cause);
        Crashlytics.logException(ex);
        AppLogger.ErrorReporter.report(ex);
    }
}
