/*
 * Defines the view and presenter pair for a screen that loads, creates or updates one equipment
 * asset. The presenter takes the user's input and answers through the view with the loaded asset,
 * a duplicate-name error, or a success flag for the create or update.
 */
package com.solnonia.drivertraq.equipment.addoredit;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;

import java.util.List;
import java.util.Map;

public interface AddOrEditEquipmentContract {
    interface AddOrEditEquipmentView {
        void showEquipment(IAsset equipment);
        void showDuplicateNameError();
        void showCreateResult(boolean success);
        void showUpdateResult(boolean success);
    }

    interface AddOrEditEquipmentPresenter {
        void loadEquipment(long assetId);
        void createEquipment(AssetType assetType, String assetName, Map<String, String> fields, String displayName, List<Long> formIds, GpsSource gpsSource, long defaultUnitId, String licensePlate, State defaultNorthAmState, RegulationMode regulationMode, double odometerOffsetMiles, boolean isEnabled, boolean useManualEngineHours, String vin, long[] visibilitySets);
        /**
         * Unlike creation, an update finds the asset by assetId and takes no default unit ID or
         * visibility sets.
         */
        void updateEquipment(AssetType assetType, long assetId, String assetName, Map<String, String> eldFields, String displayName, List<Long> formIds, GpsSource gpsSource, String licensePlate, State defaultNorthAmState, RegulationMode regulationMode, double odometerOffsetMiles, boolean isEnabled, boolean useManualEngineHours, String vin);
    }
}
