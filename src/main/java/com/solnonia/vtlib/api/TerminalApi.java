/*
 * Terminal records at the given API path, using the inherited ModelRequest calls with Gson
 * decoding into Terminal and no post-parse changes.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.network.OkHttpHelper;

import org.jetbrains.annotations.NotNull;

public final class TerminalApi extends ModelRequest<Terminal> {

    public TerminalApi(@NotNull String apiPath, @NotNull OkHttpHelper okHttpHelper, @NotNull Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(Terminal.class, gson));
    }
}
