package com.solnonia.vtlib.api;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.sync.AssetSync;

import org.jetbrains.annotations.NotNull;

/**
 * The filled-in DVIR forms endpoint. The forms' equipment ids are mapped by DvirFormSerializer in
 * the app's Gson.
 */
public final class ModelApi extends ModelRequest<DvirForm> {

    public ModelApi(@NotNull Context context, @NotNull String apiPath, @NotNull OkHttpHelper okHttpHelper, @NotNull Gson gson,
                    @NotNull AssetTable assetDbHelper, @NotNull AssetSync assetSync) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(DvirForm.class, gson));
    }
}
