/*
 * Base for typed REST calls on one server collection path. Each method builds an OkHttp call
 * through the helper, runs it, and turns the reply into models with the shared JSON converter.
 * Both parse paths pass the decoded list to the onParsed hook before wrapping it with the raw
 * response, so subclasses can rewrite server ids into local ones before callers see them. Uploads
 * choose between create and update by the model's remote id, and syncModel lets subclasses pull
 * missing related records into the local store.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.text.TextUtils;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.ModelChanges;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.ModelProvider;
import com.solnonia.vtlib.sync.DataSync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ModelRequest<T extends IModel> {

    private final OkHttpHelper okHttpHelper;
    private final String apiRequestPath;
    /**
     * Converts in both directions and is typed on lists, even for single-model calls.
     */
    private final JsonConverter<List<T>> converter;

    public ModelRequest(@NotNull OkHttpHelper okHttpHelper, @NotNull String apiRequestPath, @NotNull JsonConverter<List<T>> converter) {
        this.okHttpHelper = okHttpHelper;
        this.apiRequestPath = apiRequestPath;
        this.converter = converter;
    }

    public final OkHttpHelper getOkHttpHelper() {
        return okHttpHelper;
    }

    public final String getApiRequestPath() {
        return apiRequestPath;
    }

    @NotNull
    protected final JsonConverter<List<T>> getConverter() {
        return converter;
    }

    @NotNull
    public ApiResponse<List<T>> fetchList(@NotNull Account account, @Nullable Map<String, String> queryStringParams) {
        okhttp3.Call call = okHttpHelper.newGet(account, apiRequestPath, queryStringParams);
        Response response = okHttpHelper.execute(call);
        return parseList(response, account);
    }

    @NotNull
    public ApiResponse<List<T>> fetchListByIds(@NotNull Account account, @Nullable Map<String, String> queryStringParams, @NotNull List<Long> objectIds) {
        // Ids are joined with '+' into one path segment, so ids [4, 9] on path "users" request
        // "users/4+9".
        String path = apiRequestPath + "/" + TextUtils.join("+", objectIds);
        okhttp3.Call call = okHttpHelper.newGet(account, path, queryStringParams);
        Response response = okHttpHelper.execute(call);
        return parseList(response, account);
    }

    @NotNull
    public ApiResponse<List<T>> fetchPage(@NotNull Account account, @NotNull String pageUrl) {
        okhttp3.Call call = okHttpHelper.newUrlGet(account, pageUrl);
        Response response = okHttpHelper.execute(call);
        return parseList(response, account);
    }

    @NotNull
    public ApiResponse<T> create(@NotNull Account account, @NotNull T model, @Nullable Map<String, String> queryStringParams) {
        // The model is sent as a one-element list because the converter is typed for lists.
        List list = CollectionsKt.listOf(new IModel[]{model});
        RequestBody requestBody = converter.toRequestBody(list);
        okhttp3.Call call = okHttpHelper.newPost(account, apiRequestPath, requestBody, queryStringParams);
        Response response = okHttpHelper.execute(call);

        return parseSingle(response, account);
    }

    @Nullable
    public ApiResponse<List<T>> fetchFiltered(@NotNull Account account, @NotNull Map<String, String> queryStringParams) {
        return null;
    }

    public ApiResponse<T> fetchModel(@NotNull Account account, @NotNull T model) {
        // Reads one record by its server id, which is appended as a path segment.
        String path = apiRequestPath + "/" + model.getRemoteId();
        okhttp3.Call call = okHttpHelper.newGet(account, path, null);
        Response response = okHttpHelper.execute(call);
        return parseSingle(response, account);
    }

    public ApiResponse<T> update(Account account, T model) {
        List list = CollectionsKt.listOf(new IModel[]{model});
        RequestBody requestBody = converter.toRequestBody(list);

        // The PUT targets the base path with no id segment and no query string.
        okhttp3.Call call = okHttpHelper.newPut(account, apiRequestPath, requestBody, null);
        Response response = okHttpHelper.execute(call);

        return parseSingle(response, account);
    }

    /** Asks the server to mark the records of these server ids deleted (DELETE path/id+id); true when it answers success. */
    public boolean delete(@NotNull Account account, @NotNull List<Long> objectIds) {
        String path = apiRequestPath + "/" + TextUtils.join("+", objectIds);
        // try-with-resources closes the response here, because only the status is read and the
        // body never is.
        try (Response response = okHttpHelper.execute(okHttpHelper.newDeleteCall(account, path, null))) {
            return response.isSuccessful();
        }
    }

    /**
     * Sends the model: an update when it already has a server id, else a create.
     */
    public ApiResponse<T> upload(@NotNull Account account, @NotNull T model) {
        return upload(account, model, null);
    }

    public ApiResponse<T> upload(@NotNull Account account, @NotNull T model, @Nullable Map<String, String> queryStringParams) {
        // A remote id above zero means the server already has the record. An id of 0 or below
        // creates it, so remoteId 0 posts and remoteId 42 puts.
        return model.getRemoteId() > 0 ? update(account, model) : create(account, model, queryStringParams);
    }

    @NotNull
    protected final ApiResponse<T> parseSingle(@NotNull Response response, @NotNull Account account) {
        List<T> models = converter.fromResponse(response);

        // onParsed runs before the wrapper is built, so callers receive any changes a subclass
        // makes to the models.
        onParsed(models, account);

        // Only the first decoded model is kept, and an empty list gives a null body.
        return new ApiResponse<>(response, CollectionsKt.firstOrNull(models));
    }

    @NotNull
    protected final ApiResponse<List<T>> parseList(@NotNull Response response, @NotNull Account account) {
        List<T> models = converter.fromResponse(response);

        onParsed(models, account);

        return new ApiResponse<>(response, models);
    }

    @Nullable
    protected final <D extends IModel> D syncModel(@NotNull Account account,
                                                   @NotNull DataSync<D> dataSync,
                                                   @NotNull ModelProvider<D> dbHelper,
                                                   @NotNull List<Long> modelIds,
                                                   @NotNull ModelChanges.Builder<D> updateBuilder) {

        // Fetches the given server ids and stores them through the sync. The result is then
        // re-read from the provider by remote id, so the caller gets the stored row.
        List<D> models = dataSync.sync(account, modelIds, updateBuilder);

        // An empty sync result gives null. With several ids, only the first synced one is
        // returned.
        return models.isEmpty() ? null : dbHelper.findByRemoteId(models.get(0).getRemoteId());
    }

    /**
     * Does nothing by default; subclasses override it to adjust the models in place after each
     * parse.
     */
    protected void onParsed(@NotNull List<T> convertedValues, @NotNull Account account) {
    }
}
