/*
 * Fetches driver history with a GET on the configured API path, passing the filter map to
 * OkHttpHelper. It converts the whole response into a list and runs the onParsed hook. It then
 * wraps the response and the list in an ApiResponse.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public final class DriverHistoryFetcher extends ModelRequest<IDriverHistory> {
    public DriverHistoryFetcher(String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter(DriverHistory.class, gson));
    }

    @Override
    public ApiResponse<List<IDriverHistory>> fetchFiltered(Account account, Map<String, String> queryStringParams) {
        Call call = getOkHttpHelper().newGet(account, getApiRequestPath(), queryStringParams);

        Response okResponse = getOkHttpHelper().execute(call);

        // Uses the converter directly instead of the inherited list parser, so onParsed is called
        // explicitly below.
        List<IDriverHistory> history = getConverter().fromResponseList(okResponse);

        onParsed(history, account);

        return new ApiResponse<>(okResponse, history);
    }
}
