/*
 * Uploads DVIR inspection reports as a multipart form holding the DVIR as JSON and its unsent
 * signature image. It then copies the returned remote signature id back to the stored signature.
 * Before each model upload, a certified DVIR's PDF is sent with a PUT in a Completable that
 * retries twice. On success that Completable deletes the local PDF; on failure it restores the PDF
 * and reports the error. onParsed makes sure the signature directory exists and downloads each
 * received signature as PNG. Both upload overloads ignore the map and take the same path.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.dvirform.DvirSignatureDbHelper;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DvirUploader extends ModelRequest<Dvir> {
    private final Context appContext;
    private final DvirSignatureDbHelper dvirSignatureMediaDbHelper;
    private final ParserUtils parserUtils;
    /**
     * The simple class name serves as the log tag and as the prefix of PDF error messages.
     */
    private final String tag = DvirUploader.class.getSimpleName();

    public DvirUploader(Context context, String apiPath, OkHttpHelper okHttpHelper, Gson gson,
                        DvirSignatureDbHelper dvirSignatureMediaDbHelper, ParserUtils parserUtils) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(Dvir.class, gson));
        this.dvirSignatureMediaDbHelper = dvirSignatureMediaDbHelper;
        this.parserUtils = parserUtils;
        // Only the application context is kept, so the uploader does not hold a shorter-lived
        // context.
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
    }

    @Override
    public ApiResponse<Dvir> upload(Account account, Dvir dvir) {
        uploadPdf(account, dvir);
        return uploadDvir(account, dvir);
    }

    @Override
    public ApiResponse<Dvir> upload(Account account, Dvir dvir, Map<String, String> map) {
        // The map is ignored; this overload behaves like the two-argument one.
        uploadPdf(account, dvir);
        return uploadDvir(account, dvir);
    }

    private final ApiResponse<Dvir> uploadDvir(Account account, Dvir dvir) {
        // The converter works on lists, so the DVIR is wrapped in a one-element list for the
        // "json" part.
        RequestBody body = getConverter().toRequestBody(CollectionsKt.mutableListOf(dvir));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, body);

        // Stays null unless the signature file is attached, and updateSignature then does nothing.
        Media signature = null;
        Media dvirSignature = dvir.getSignature();
        // Only an unsent signature (remote id 0) whose file exists on disk is attached.
        if (dvirSignature != null && dvirSignature.getRemoteId() == 0L) {
            File file = new File(dvirSignature.getAbsolutePath());
            if (file.exists()) {
                signature = dvirSignature;
                // The file name is used as both the part name and the upload file name.
                bodyBuilder.addFormDataPart(dvirSignature.getFileName(), dvirSignature.getFileName(), RequestBody.create(OkHttpHelper.MediaTypeFactory.getImageMediaType(), file));
            }
        }

        Map<String, String> params = new HashMap<>();
        // Always POSTed with a "_method" override: POST for remote id 0, otherwise PUT.
        params.put("_method", dvir.getRemoteId() == 0L ? "POST" : "PUT");

        Call call = getOkHttpHelper().newPost(
                account, getApiRequestPath(), bodyBuilder.build(), params);
        Response okResponse = getOkHttpHelper().execute(call);
        // parseSingle yields one DVIR or a null body.
        ApiResponse<Dvir> apiResponse = parseSingle(okResponse, account);

        Dvir responseDvir = apiResponse.getBody();

        // With no body, the signature keeps remote id 0 and is attached again on the next upload
        // if its file still exists.
        if (responseDvir != null) {
            updateSignature(signature, responseDvir);
        }

        return apiResponse;
    }

    /**
     * Links the sent signature to the server's copy. For example, a stored signature with local id
     * 7 and a response signature with remote id 42 leads to the stored record getting remote id 42
     * and the response signature getting local id 7.
     */
    private final void updateSignature(Media mediaSignature, Dvir updatedDvir) {
        if (mediaSignature != null) {
            Media responseDvirSignature = updatedDvir.getSignature();
            if (responseDvirSignature != null) {
                mediaSignature.setRemoteId(responseDvirSignature.getRemoteId());
                responseDvirSignature.setLocalId(mediaSignature.getLocalId());
                // Persisting the remote id makes later uploads skip the signature file.
                dvirSignatureMediaDbHelper.update2(mediaSignature);
            }
        }
    }

    @Override
    protected void onParsed(List<Dvir> dvirs, Account account) {
        // mkdirs also creates missing parent directories; its result is not checked before
        // downloads start.
        File signaturesDir = new File(VtFileUtils.dvirSignatureDir);
        if (!signaturesDir.exists()) {
            signaturesDir.mkdirs();
        }

        // Signed DVIRs are collected first, then downloaded in a second pass; DVIRs without a
        // signature are skipped.
        Collection<Dvir> signedDvirs = new ArrayList<>();
        for (Dvir dvir : dvirs) {
            if (dvir.getSignature() != null) {
                signedDvirs.add(dvir);
            }
        }

        for (Dvir dvir : signedDvirs) {
            // Signatures are downloaded as PNG with the same account.
            parserUtils.downloadMedia(dvir.getSignature(), account, Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * driverName is the account name, which getDvirPdfFile uses to find the local PDF.
     */
    private final void deleteLocalPdf(Dvir dvir, String driverName) {
        File pdf = VtFileUtils.getDvirPdfFile(appContext, dvir, driverName);
        if ((pdf != null) && pdf.exists()) {
            pdf.delete();
        }
    }

    /**
     * Copies the upload source file to the getDvirPdfFile path.
     */
    private final void restoreLocalPdf(File originalFile, Dvir dvir, String driverName) throws IOException {
        VtFileUtils.copyFile(originalFile, VtFileUtils.getDvirPdfFile(appContext, dvir, driverName));
    }

    @SuppressLint("CheckResult")
    private final void uploadPdf(final Account userAccount, final Dvir signedDvir) {

        // Only certified DVIRs have a PDF uploaded; others return at once and only the model is
        // sent.
        if (!signedDvir.isCertified()) {
            return;
        }

        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The PDF name comes from the account and the DVIR; if that file is missing, no PDF
        // request is made.
        final File file = new File(VtFileUtils.getStorageDir(appContext), VtFileUtils.getDvirFileName(userAccount, signedDvir));

        if (!file.exists()) {
            return;
        }

        // The inspection start time, formatted with isoDateTimeMillisZ, together with the
        // inspection type lets the server identify the report.
        String dvirTs = DateTimeParser.isoDateTimeMillisZ.print(signedDvir.getStartTime());
        bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(OkHttpHelper.MediaTypeFactory.getPdfMediaType(), file));
        bodyBuilder.addFormDataPart("dvir-timestamp", dvirTs);
        // The enum constant's name is sent as the dvir-type value.
        bodyBuilder.addFormDataPart("dvir-type", signedDvir.getInspectionType().name());

        // Runs on the calling thread, since no scheduler is set. retry(2) allows up to three
        // attempts, and onErrorComplete swallows the final error and any IOException from the
        // restore.
        Completable
                .fromCallable(new Callable<Unit>() {
                    @Override
                    public Unit call() {
                        doUpload();
                        return Unit.INSTANCE;
                    }

                    public final void doUpload() {
                        OkHttpHelper okHttpHelper = DvirUploader.this.getOkHttpHelper();
                        Account account = userAccount;
                        String string = appContext.getString(R.string.api_dvir_reports);
                        // The body is built inside the callable, so every retry builds it again
                        // and rereads the file.
                        MultipartBody body = bodyBuilder.build();
                        Call call = okHttpHelper.newPut(account, string, body, new HashMap());
                        Response response = DvirUploader.this.getOkHttpHelper().execute(call);

                        // A non-success status throws nothing here: there is no retry and no
                        // restore, and the local PDF is left in place.
                        if (response.isSuccessful()) {
                            deleteLocalPdf(signedDvir, userAccount.name);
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
                        // The PDF is copied back before the error is reported, using the account
                        // name to locate the target file.
                        restoreLocalPdf(file, signedDvir, userAccount.name);

                        VtReportErrorException ex = new VtReportErrorException(tag + ".DVIR PDF upload error", cause);
                        Log.e(tag, ex.getMessage(), cause);

                        Crashlytics.logException(ex);
                        AppLogger.ErrorReporter.report(ex);
                    }
                })
                .onErrorComplete()
                .subscribe();
    }
}
