package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The users endpoint as asked by jobs that only check whether an account's user still exists.
 */
public final class NetworkStatus extends ModelRequest<User> {

    public NetworkStatus(@NotNull String apiPath, @NotNull OkHttpHelper okHttpHelper, @NotNull Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(User.class, gson));
    }

    public ApiResponse<List<User>> fetchUsers(@NotNull Account account, Map<String, String> queryStringParams) {
        return fetchList(account, queryStringParams);
    }
}
