package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.sync.JobSiteSync;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The work orders endpoint. The photos of each fetched work order are downloaded as they arrive.
 */
public final class RecordsApi extends ModelRequest<WorkOrder> {
    private final ParserUtils parserUtils;

    public RecordsApi(@NotNull Context context, @NotNull String apiPath, @NotNull OkHttpHelper okHttpHelper, @NotNull Gson gson,
                      @NotNull JobSiteSync jobSiteSync, @NotNull JobSiteProvider jobSiteDbHelper,
                      @NotNull WorkOrderMediaDbHelper mediaDbHelper, @NotNull ParserUtils parserUtils) {
        super(okHttpHelper, apiPath, new GsonModelConverter<>(WorkOrder.class, gson));
        this.parserUtils = parserUtils;
    }

    @Override
    protected void onParsed(@NotNull List<WorkOrder> workOrders, @NotNull Account account) {
        for (WorkOrder workOrder : workOrders) {
            for (Media media : workOrder.getMedia()) {
                parserUtils.downloadMedia(media, account);
            }
        }
    }
}
