/*
 * Vbus data records at the given API path, using the inherited ModelRequest calls with Gson
 * decoding into VbusData and no post-parse changes.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.network.OkHttpHelper;

import org.jetbrains.annotations.NotNull;

public final class VbusDataApi extends ModelRequest<VbusData> {

    public VbusDataApi(@NotNull String apiPath, @NotNull OkHttpHelper okHttpHelper, @NotNull Gson gson) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(VbusData.class, gson));
    }
}
