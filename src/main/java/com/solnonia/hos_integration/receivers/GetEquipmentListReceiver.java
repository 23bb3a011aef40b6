/*
 * Lists equipment visible to the session as JSON. Assets are loaded by the session's
 * visibility-set ids and optionally filtered by the HOS_EQUIPMENT_TYPE extra. Each asset is marked
 * selected when it is the preferred vehicle or among the preferred form ids. The result is sent in
 * one success broadcast.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.vtlib.provider.asset.AssetTable;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GetEquipmentListReceiver extends AbstractReceiver {
    private final AssetTable assetDbHelper;
    private final Gson gson;

    public void handle() {
        Bundle extras = getIntent().getExtras();

        // Without this extra, or without any extras at all, only vehicles are listed; the value
        // "All" disables filtering entirely.
        String equipmentType = extras != null ? extras.getString("HOS_EQUIPMENT_TYPE", AssetType.Vehicle.name()) : AssetType.Vehicle.name();
        long[] visibilitySetIds = getUserSession().getVisibilitySetIds();
        List<IAsset> assets = this.assetDbHelper.findByNameVisibilitySetOrderedByName(visibilitySetIds);

        if (!"All".equals(equipmentType)) {
            try {
                // A name that is not an AssetType constant makes valueOf throw, which ends the
                // request with code 90 and no list.
                AssetType type = AssetType.valueOf(equipmentType);
                List<IAsset> filteredAssets = new ArrayList<>();
                for (IAsset asset : assets) {
                    if (asset.getAssetType() == type) {
                        filteredAssets.add(asset);
                    }
                }
                assets = filteredAssets;
            } catch (Exception e) {
                sendFailure(90, "Unknown specified equipment type");
                return;
            }
        }

        // The output list is presized to the asset count.
        List<EquipmentListOptionModel> equipmentListOptionModels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(assets, 10));
        for (IAsset asset : assets) {
            // Example: with preferred vehicle id 7 and form ids containing 12, assets 7 and 12 are
            // marked selected and all others are not.
            boolean selected = getUserPreferenceUtil().getVehicleId() == asset.getLocalId() || getUserPreferenceUtil().getFormIds().contains(asset.getLocalId());
            equipmentListOptionModels.add(new EquipmentListOptionModel(asset.getLocalId(), asset.getName(), asset.getAssetType(), selected));
        }

        Intent intent = new Intent(getIntent().getAction() + "_RESULT");
        intent.putExtra("RESULT_CODE", -1);
        intent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        intent.putExtra("HOS_EXTRA_EQUIPMENTS_JSON", gson.toJson(equipmentListOptionModels));

        getContext().sendBroadcast(intent);
    }

    public GetEquipmentListReceiver(Context context, AssetTable assetDbHelper, Gson gson, Intent intent) {
        super(context, intent);

        this.assetDbHelper = assetDbHelper;
        this.gson = gson;
    }

    /**
     * Shape of one JSON entry; Gson builds each entry from these four fields, so renaming them
     * changes the output.
     */
    private static final class EquipmentListOptionModel {
        private final long equipmentClientId;
        private final String equipmentName;
        private final AssetType equipmentType;
        private final boolean selected;

        public EquipmentListOptionModel(long equipmentClientId, String equipmentName, AssetType equipmentType, boolean selected) {
            this.equipmentClientId = equipmentClientId;
            this.equipmentName = equipmentName;
            this.equipmentType = equipmentType;
            this.selected = selected;
        }
    }
}
