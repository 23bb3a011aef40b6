/*
 * Fetches the status list for one asset from a remote API in the background and merges it into the
 * local asset status table in one content provider batch. fetchAssetStatuses looks up the asset's
 * remote id and calls the request on an io thread. It hands any non-empty result to
 * saveStatusList, which inserts unknown statuses and replaces stored ones only with later ones.
 * The single Disposable field links successive calls, since starting a fetch disposes the previous
 * subscription. getAssetStatus reads a stored row back.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.api.AssetStatusApiRequest;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.asset.AssetStatusDbHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.disposables.Disposable;

public final class AssetStatusSyncer {

    private final String tag;
    private Disposable disposable;
    private final ContentResolver contentResolver;
    private final AssetTable assetDbHelper;
    private final AssetStatusDbHelper assetStatusDbHelper;
    private final AssetStatusApiRequest assetStatusApiRequest;

    public AssetStatusSyncer(Context appContext, AssetTable assetDbHelper, AssetStatusDbHelper assetStatusDbHelper, AssetStatusApiRequest assetStatusApiRequest) {
        this.assetDbHelper = assetDbHelper;
        this.assetStatusDbHelper = assetStatusDbHelper;
        this.assetStatusApiRequest = assetStatusApiRequest;
        this.tag = AssetStatusSyncer.class.getSimpleName();
        this.contentResolver = appContext.getContentResolver();
    }

    public final void fetchAssetStatuses(final Account account, final long assetId) {
        // Only the most recent subscription is kept; the earlier one is disposed before a new one
        // starts.
        if (this.disposable != null) {
            this.disposable.dispose();
        }

        this.disposable = io.reactivex.Observable.fromCallable((Callable) (new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.valueOf(this.fetchStatuses());
            }

            public final boolean fetchStatuses() {
                IAsset asset = (IAsset) AssetStatusSyncer.this.assetDbHelper.findById(Long.valueOf(assetId));
                // Unknown assets, or assets without a positive remote id, are skipped and no
                // request is sent.
                if (asset != null && asset.getRemoteId() > 0L) {
                    HashMap<String, String> params = new HashMap<>();
                    // The request is keyed by the asset's remote id, not the local id passed in.
                    params.put("asset-id", String.valueOf(asset.getRemoteId()));
                    List response = null;

                    // Request failures are logged and swallowed, leaving response null so nothing
                    // is saved; the callable still returns true, so the stream never signals an
                    // error.
                    try {
                        response = (List) AssetStatusSyncer.this.assetStatusApiRequest.getAssetStatuses(account, (Map) params).blockingGet();
                    } catch (Exception e) {
                        Log.e(AssetStatusSyncer.this.tag, "Error Retrieving Asset Status", e);
                    }

                    if (response != null && !response.isEmpty()) {
                        AssetStatusSyncer.this.saveStatusList((List<AssetStatus>) response);
                    }
                }

                return true;
            }
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    /**
     * Each status is matched against the table by either its vehicle asset id or its remote id;
     * all operations are collected first and applied in one batch, even when the list ends up
     * empty.
     */
    private final void saveStatusList(List<AssetStatus> assetStaUses) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(assetStaUses.size());

        Iterator<AssetStatus> iterator = assetStaUses.iterator();

        AssetStatus assetStatus;

        while (iterator.hasNext()) {
            assetStatus = iterator.next();
            AssetStatus existingAssetStatus = this.assetStatusDbHelper.findByEitherId(assetStatus.getVehicleAssetId(), assetStatus.getRemoteId());
            // A status whose event time is equal to or older than the stored one adds no
            // operation.
            if (existingAssetStatus == null) {
                this.assetStatusDbHelper.addInsert(operations, assetStatus);
            } else if (assetStatus.getEventTime().compareTo(existingAssetStatus.getEventTime()) > 0) {
                // Only newer statuses replace the stored one, keeping its local id
                assetStatus.setLocalId(existingAssetStatus.getLocalId());
                this.assetStatusDbHelper.addUpdate(operations, assetStatus);
            }
        }

        VbusServiceManager.Companion.applyContentBatch(this.contentResolver, operations);
    }

    /**
     * A null id returns null without touching the database.
     */
    public final AssetStatus getAssetStatus(Long assetId) {
        return assetId == null ? null : this.assetStatusDbHelper.findByAssetId(assetId.longValue());
    }
}
