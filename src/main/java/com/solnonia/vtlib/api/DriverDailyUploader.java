/*
 * Uploads driver daily logs through the inherited model request and keeps the certified-log PDF on
 * the server in step. A certified daily has its local PDF sent with a PUT, and with the map
 * overload an uncertified one has its remote PDF deleted by log date. Both PDF calls are RxJava
 * Completables subscribed with no scheduler. They therefore run on the calling thread and finish
 * before super.upload starts. Their errors are reported and swallowed, so a PDF failure never
 * stops the model upload.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import kotlin.Unit;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DriverDailyUploader extends ModelRequest<IDriverDaily> {
    public static final Companion Companion = new Companion();
    /**
     * Used as the log tag and message prefix here, and exposed through getTAG for
     * DriverDailyDeleteErrorHandler.
     */
    private static final String TAG = "f";

    private final Context appContext;

    public static final String getTAG() {
        return TAG;
    }

    public DriverDailyUploader(Context context, String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter(DriverDaily.class, gson));
        // Keeping the application context rather than the caller's means the uploader does not
        // hold a shorter-lived context.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
    }

    @Override
    public com.solnonia.vtlib.api.ApiResponse<IDriverDaily> upload(Account account, IDriverDaily iDriverDaily) {
        // uploadPdf returns early for uncertified dailies, so this overload only uploads the model
        // for them and never deletes the remote PDF.
        uploadPdf(account, iDriverDaily);
        return super.upload(account, iDriverDaily);
    }

    @Override
    public com.solnonia.vtlib.api.ApiResponse<IDriverDaily> upload(Account account, IDriverDaily iDriverDaily, Map<String, String> map) {
        // Only this overload removes the server PDF when a daily is no longer certified.
        if (iDriverDaily.isCertified()) {
            uploadPdf(account, iDriverDaily);
        } else {
            deleteRemotePdf(account, iDriverDaily);
        }
        return super.upload(account, iDriverDaily, map);
    }

    @SuppressLint("CheckResult")
    private final void deleteRemotePdf(final Account userAccount, final IDriverDaily daily) {
        // Errors go to the shared delete error handler, then onErrorComplete swallows them so the
        // caller continues.
        Completable.fromCallable(new Callable<Response>() {
            @Override
            public Response call() {
                // The response is closed at once to release the connection; it is returned only to
                // satisfy Callable and is not read.
                Response response = request();
                response.close();
                return response;
            }

            public final Response request() {
                Map hashMap = new HashMap();
                // The date's default string form is sent as the log-date value.
                String dateTime = daily.getDate().toString();
                hashMap.put("log-date", dateTime);

                OkHttpHelper okHttpHelper = DriverDailyUploader.this.getOkHttpHelper();
                Account account = userAccount;
                String string = appContext.getString(R.string.api_certified_logs);

                // The delete targets the same certified-logs endpoint that uploadPdf PUTs to.
                Call call = okHttpHelper.newDeleteCall(account, string, hashMap);
                return DriverDailyUploader.this.getOkHttpHelper().execute(call);
            }
        }).doOnError(DriverDailyDeleteErrorHandler.INSTANCE).onErrorComplete().subscribe();
    }

    @SuppressLint("CheckResult")
    private final void uploadPdf(final Account userAccount, final IDriverDaily daily) {

        if (!daily.isCertified()) {
            return;
        }

        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The file is found by the name from getDotLogFileName in the storage directory; if it is
        // missing, nothing is sent.
        final File file = new File(VtFileUtils.getStorageDir(appContext), VtFileUtils.getDotLogFileName(daily));

        if (!file.exists()) {
            return;
        }

        bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(OkHttpHelper.MediaTypeFactory.getPdfMediaType(), file));
        bodyBuilder.addFormDataPart("log-date", daily.getDate().toString("YYYY-MM-dd"));

        // retry(2) resubscribes up to twice, so the PUT is tried at most three times before the
        // error path runs.
        Completable
                .fromCallable(new Callable<Unit>() {
                    @Override
                    public Unit call() {
                        doUpload();
                        return Unit.INSTANCE;
                    }

                    public final void doUpload() {
                        OkHttpHelper okHttpHelper = DriverDailyUploader.this.getOkHttpHelper();
                        Account account = userAccount;
                        String string = appContext.getString(R.string.api_certified_logs);
                        // The body is built inside the callable, so each retry builds it again and
                        // rereads the file.
                        MultipartBody body = bodyBuilder.build();
                        Call call = okHttpHelper.newPut(account, string, body, new HashMap());
                        Response response = DriverDailyUploader.this.getOkHttpHelper().execute(call);

                        // A non-success status throws nothing here: there is no retry and no
                        // restore, and the local PDF is kept.
                        if (response.isSuccessful()) {
                            deleteLocalPdf(daily);
                        }
                        response.close();
                    }
                })
                .retry(2L)
                .doOnError(new Consumer() {
                    @Override
                    public void accept(Object error) throws IOException {
                        onError((Throwable) error);
                    }

                    public final void onError(Throwable cause) throws IOException {
                        // Copies the upload source file to the getCertifiedLogPdfFile path. An
                        // IOException thrown here is still swallowed by onErrorComplete.
                        restoreLocalPdf(file, daily);

                        VtReportErrorException ex = new VtReportErrorException(TAG + ".Driver Daily PDF upload error", cause);
                        Log.e(TAG, ex.getMessage(), cause);
                        Crashlytics.logException(ex);
                        AppLogger.ErrorReporter.report(ex);
                    }
                })
                .onErrorComplete()
                .subscribe();
    }

    private final void deleteLocalPdf(IDriverDaily daily) {
        File pdf = VtFileUtils.getCertifiedLogPdfFile(appContext, daily);
        // getCertifiedLogPdfFile may return null, so both null and a missing file are skipped.
        if ((pdf != null) && pdf.exists()) {
            pdf.delete();
        }
    }

    private final void restoreLocalPdf(File originalFile, IDriverDaily daily) throws IOException {
        VtFileUtils.copyFile(originalFile, VtFileUtils.getCertifiedLogPdfFile(appContext, daily));
    }

    /**
     * Has only a private constructor, so the static Companion field is its only instance.
     */
    public static final class Companion {
        private Companion() {

        }
    }

}
