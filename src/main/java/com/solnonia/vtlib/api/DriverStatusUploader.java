/*
 * Posts a batch of driver statuses as one JSON body to the configured API path and parses the
 * reply as a list through the inherited parseList.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.DriverStatus;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DriverStatusUploader extends ModelRequest<DriverStatus> {
    public DriverStatusUploader(String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(DriverStatus.class, gson));
    }

    public final ApiResponse<List<DriverStatus>> uploadStatuses(Account account, List<DriverStatus> statuses) {
        RequestBody body = getConverter().toRequestBody(statuses);

        // No extra request parameters are needed, so null is passed as the params map.
        Call call = getOkHttpHelper().newPost(
                account, getApiRequestPath(), body, null);

        Response okResponse = getOkHttpHelper().execute(call);
        return parseList(okResponse, account);
    }
}
