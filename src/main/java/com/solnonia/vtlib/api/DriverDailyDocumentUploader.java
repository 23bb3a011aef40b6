/*
 * Uploads a driver daily document as a multipart form, then reconciles media ids from the server's
 * reply. The form holds the document as JSON in a "json" part plus each media file not yet sent.
 * uploadDocument builds and posts the form through OkHttpHelper and parses a single document with
 * the inherited parseSingle. It then hands the map of sent media to updateMediaFromResponse, which
 * stores the returned remote ids. The inherited onParsed hook drops documents without a driver
 * daily id and starts media downloads for the rest.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DriverDailyDocumentUploader extends ModelRequest<DriverDailyDocument> {
    private final DriverDailyDocumentMediaDao dailyDocumentMediaDbHelper;
    private final ParserUtils parserUtils;

    public DriverDailyDocumentUploader(String apiPath, OkHttpHelper okHttpHelper, Gson gson, DriverDailyDocumentMediaDao dailyDocumentMediaDbHelper, ParserUtils parserUtils) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(DriverDailyDocument.class, gson));
        this.dailyDocumentMediaDbHelper = dailyDocumentMediaDbHelper;
        this.parserUtils = parserUtils;
    }

    @Override
    public ApiResponse<DriverDailyDocument> upload(Account account, DriverDailyDocument driverDailyDocument) {
        return uploadDocument(account, driverDailyDocument);
    }

    /**
     * The extra map is ignored, so both overloads send exactly the same request.
     */
    @Override
    public ApiResponse<DriverDailyDocument> upload(Account account, DriverDailyDocument driverDailyDocument, Map<String, String> map) {
        return uploadDocument(account, driverDailyDocument);
    }

    private final ApiResponse<DriverDailyDocument> uploadDocument(Account account, DriverDailyDocument driverDailyDocument) {
        // The converter serializes lists, so the single document is wrapped in a one-element list.
        RequestBody body = getConverter().toRequestBody(CollectionsKt.mutableListOf(driverDailyDocument));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", null, body);

        // Keyed by file name, which is the only link back to the response media; with two media
        // sharing a name, both parts are sent but only the later one is kept here.
        Map mediaMap = new HashMap();

        for (Media media : driverDailyDocument.getMedia()) {
            // Only media with remote id 0 is attached. Media whose file is missing is skipped and
            // keeps id 0.
            if (media.getRemoteId() == 0L) {
                File file = new File(media.getAbsolutePath());
                if (file.exists()) {
                    // The file name serves as both the form part name and the upload file name,
                    // matching the key used in mediaMap.
                    bodyBuilder.addFormDataPart(media.getFileName(), media.getFileName(), RequestBody.create(OkHttpHelper.MediaTypeFactory.getImageMediaType(), file));
                    mediaMap.put(media.getFileName(), media);
                }
            }
        }

        Map<String, String> params = new HashMap<>();
        // Always sent as POST with a "_method" override: POST when the document's remote id is 0,
        // otherwise PUT.
        params.put("_method", driverDailyDocument.getRemoteId() == 0L ? "POST" : "PUT");

        Call call = getOkHttpHelper().newPost(
                account,
                getApiRequestPath(),
                bodyBuilder.build(),
                params);

        Response okResponse = getOkHttpHelper().execute(call);
        // parseSingle turns the reply into one document, which may be null when nothing usable
        // came back.
        ApiResponse<DriverDailyDocument> apiResponse = parseSingle(okResponse, account);

        DriverDailyDocument responseDocument = apiResponse.getBody();

        // With no body, the sent media keep remote id 0, so they are attached again on the next
        // upload.
        if (responseDocument != null) {
            updateMediaFromResponse(mediaMap, responseDocument);
        }

        return apiResponse;
    }

    /**
     * For each response media matching a sent file name, the stored media takes the response's
     * remote id and the response media takes the stored local id. The stored record is then
     * persisted. Unmatched media is left as is.
     */
    private final void updateMediaFromResponse(Map<String, Media> oldMedia, DriverDailyDocument newDocument) {
        for (Media newMedia : newDocument.getMedia()) {
            Media matchingMedia = oldMedia.get(newMedia.getFileName());
            if (matchingMedia != null) {
                matchingMedia.setRemoteId(newMedia.getRemoteId());
                newMedia.setLocalId(matchingMedia.getLocalId());
                // Each matched record is persisted at once, so later uploads see its nonzero
                // remote id and skip the file.
                dailyDocumentMediaDbHelper.update2(matchingMedia);
            }
        }
    }

    @Override
    protected void onParsed(List<DriverDailyDocument> driverDailyDocuments, Account account) {
        // An explicit ListIterator lets documents be removed during the loop without a
        // ConcurrentModificationException.
        ListIterator<DriverDailyDocument> iterator = driverDailyDocuments.listIterator();

        while (iterator.hasNext()) {
            DriverDailyDocument document = iterator.next();

            if (document.getDriverDailyId() == 0L) {
                // Drop documents that have no driver daily id
                iterator.remove();
            } else {
                for (Media media : document.getMedia()) {
                    // Media downloads run only for documents that were kept, each with the same
                    // account.
                    parserUtils.downloadMedia(media, account);
                }
            }
        }
    }
}
