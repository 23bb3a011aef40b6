/*
 * Drives the add-or-edit equipment screen by turning its requests into AssetManager calls and
 * reporting the outcomes through the view given at construction. Loading looks an asset up by ID
 * and hands it to the view. Creating and updating both check for a name already in use before
 * writing. An update changes the fetched asset in place, then saves it and treats a positive count
 * as success.
 */
package com.solnonia.drivertraq.equipment.addoredit;

import android.util.Log;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.util.AssetManager;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AddOrEditEquipmentPresenterImpl implements AddOrEditEquipmentContract.AddOrEditEquipmentPresenter {
    private static final String TAG = "e";
    public static final Companion Companion = new Companion(null);
    private final AddOrEditEquipmentContract.AddOrEditEquipmentView view;

    private final AssetManager equipmentUtil;

    public AddOrEditEquipmentPresenterImpl(AddOrEditEquipmentContract.AddOrEditEquipmentView view, AssetManager equipmentUtil) {
        this.view = view;
        this.equipmentUtil = equipmentUtil;
    }

    @Override
    public void loadEquipment(long assetId) {
        IAsset equipment = this.equipmentUtil.getAssetById(Long.valueOf(assetId));

        if (equipment != null) {
            this.view.showEquipment(equipment);
        } else {
            // A missing asset is only logged, and the view gets no callback, so it keeps whatever
            // it showed before.
            Log.e(TAG, "No equipment with ID " + assetId + " found.");
        }
    }

    @Override
    public void createEquipment(AssetType assetType, String equipmentName, Map<String, String> fields, String displayName, List<Long> formIds, GpsSource gpsSource, long defaultUnitId, String licensePlate, State defaultNorthAmState, RegulationMode regulationMode, double odometerOffsetMiles, boolean isEnabled, boolean useManualEngineHours, String vin, long[] visibilitySets) {
        // The name check runs first, so a clashing name never reaches createAsset and the view
        // gets only the error, not a create result.
        if (this.equipmentUtil.hasAssetWithName(equipmentName)) {
            this.view.showDuplicateNameError();
        } else {
            boolean result = this.equipmentUtil.createAsset(assetType, equipmentName, fields, displayName, formIds, gpsSource, defaultUnitId, licensePlate, defaultNorthAmState, regulationMode, odometerOffsetMiles, isEnabled, useManualEngineHours, vin, visibilitySets);
            this.view.showCreateResult(result);
        }
    }

    @Override
    public void updateEquipment(AssetType assetType, long assetId, String equipmentName, Map<String, String> eldFields, String displayName, List<Long> formIds, GpsSource gpsSource, String licensePlate, State defaultNorthAmState, RegulationMode regulationMode, double odometerOffsetMiles, boolean isEnabled, boolean useManualEngineHours, String vin) {
        IAsset equipment = this.equipmentUtil.getAssetById(Long.valueOf(assetId));
        // If no asset has this ID, the update is dropped: nothing is written, logged or reported
        // to the view.
        if (equipment != null) {
            // A changed name must not collide with an existing equipment name
            if (!Intrinsics.areEqual(equipment.getName(), equipmentName) && this.equipmentUtil.hasAssetWithName(equipmentName)) {
                // Keeping the same name skips the lookup, so an asset is never flagged as a
                // duplicate of itself; areEqual also treats two null names as equal.
                this.view.showDuplicateNameError();
                return;
            }

            equipment.setAssetType(assetType);
            // Form values map onto differently named asset properties: displayName goes to notes,
            // licensePlate to the serial number and odometerOffsetMiles to odometer miles.
            equipment.setNotes(displayName);
            // Clearing before adding replaces the linked IDs with exactly formIds, so old [1, 2]
            // with formIds [3] leaves [3].
            equipment.getLinkedIds().clear();
            equipment.getLinkedIds().addAll(formIds);
            equipment.setGpsSource(gpsSource);
            equipment.setSerialNumber(licensePlate);
            equipment.setState(defaultNorthAmState);
            equipment.setName(equipmentName);
            equipment.setOdometerMiles(odometerOffsetMiles);
            equipment.setRegulationMode(regulationMode);
            equipment.copyWithFields(eldFields);
            equipment.setActive(isEnabled);
            equipment.setUseManualEngineHours(useManualEngineHours);
            equipment.setVin(vin);

            int result = this.equipmentUtil.updateEquipment(equipment);
            // Any positive count from updateEquipment means success, so 1 gives true and 0 gives
            // false.
            this.view.showUpdateResult(result > 0);
        }
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
