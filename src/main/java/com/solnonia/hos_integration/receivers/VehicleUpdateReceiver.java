/*
 * Applies an outside request to edit a vehicle's fields, then syncs assets. It first checks that
 * the user may manage assets (code 2), then resolves the asset by the required name extra (62 if
 * missing or unknown, 61 if not a vehicle). Each non-empty extra overwrites its asset field, an
 * invalid VIN stops with 60 before anything is saved, and a positive result from updateEquipment
 * starts an incremental asset sync and sendSuccess, otherwise failure 63.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.StringUtilsKt;
import com.solnonia.vtlib.util.UserPermissionChecker;

public final class VehicleUpdateReceiver extends AbstractReceiver {
    private final AssetManager equipmentUtil;
    private final SyncRequestManager syncHelper;
    private final UserPermissionChecker userUtils;

    public VehicleUpdateReceiver(Context context, Intent intent, AssetManager equipmentUtil, SyncRequestManager syncHelper, UserPermissionChecker userUtils) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
        this.userUtils = userUtils;
    }

    public void handle() {

        // Runs before any lookup, so a caller without permission gets code 2 even for a missing or
        // unknown vehicle name.
        if (!this.userUtils.canManageAssets(getUserPreferenceUtil().getUserServerId())) {
            sendFailure(2, "You are not authorized to edit vehicles");
            return;
        }
        String vehicleName = getIntent().getStringExtra("HOS_VU_VEHICLE_NAME");
        // There is no fallback to the session's vehicle here; the name extra is required.
        if (vehicleName == null) {
            sendFailure(62, "vehicle name is null");
            return;
        }
        IAsset asset = this.equipmentUtil.getAssetByName(vehicleName);
        if (asset == null) {
            sendFailure(62, "Unknown vehicle name");
            return;
        } else if (asset.getAssetType() != AssetType.Vehicle) {
            sendFailure(61, "Not a vehicle");
            return;
        } else {
            String licensePlate = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE");
            String state = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE_STATE");
            String vin = getIntent().getStringExtra("HOS_VU_VIN");
            String vbusDevice = getIntent().getStringExtra("HOS_VU_VBUS_DEVICE");
            String deviceConnectionType = getIntent().getStringExtra("HOS_VU_DEVICE_CONNECTION_TYPE");
            String deviceDescription = getIntent().getStringExtra("HOS_VU_DEVICE_DESCRIPTION");
            String deviceMacAddress = getIntent().getStringExtra("HOS_VU_DEVICE_MAC_ADDRESS");
            String deviceManufacturer = getIntent().getStringExtra("HOS_VU_DEVICE_MANUFACTURER");
            String deviceName = getIntent().getStringExtra("HOS_VU_DEVICE_NAME");
            String deviceWifiApSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_AP_SSID");
            String deviceWifiSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_SSID");
            // Null or empty extras leave the current field as it is, so a caller sends only what
            // it wants changed and no field can be cleared this way.
            if (!TextUtils.isEmpty(licensePlate)) {
                asset.setSerialNumber(licensePlate);
            }
            if (!TextUtils.isEmpty(state)) {
                // null is passed as the default for state text that EnumParser can't map to a
                // State constant.
                asset.setState(EnumParser.valueOfOrDefault(State.class, state, null));
            }
            if (!TextUtils.isEmpty(vin)) {
                // Returning here skips updateEquipment, so the edits already applied to the asset
                // object above are not saved.
                if (StringUtilsKt.isValidString(vin)) {
                    asset.setVin(vin);
                } else {
                    sendFailure(60, "Cannot set invalid vin");
                    return;
                }
            }
            if (!TextUtils.isEmpty(vbusDevice)) {
                // Connection type, description, MAC, manufacturer and name extras write the same
                // ELD fields the query reply reads them from.
                asset.setEldDevice(vbusDevice);
            }
            if (!TextUtils.isEmpty(deviceConnectionType)) {
                asset.setEldUsername(deviceConnectionType);
            }
            if (!TextUtils.isEmpty(deviceDescription)) {
                asset.setEldHost(deviceDescription);
            }
            if (!TextUtils.isEmpty(deviceMacAddress)) {
                asset.setEldFirmware(deviceMacAddress);
            }
            if (!TextUtils.isEmpty(deviceManufacturer)) {
                asset.setEldPort(deviceManufacturer);
            }
            if (!TextUtils.isEmpty(deviceName)) {
                asset.setEldSerialNumber(deviceName);
            }
            // These two Wi-Fi setters are called through a cast to the concrete Asset type,
            // reached only when the extra is non-empty.
            if (!TextUtils.isEmpty(deviceWifiApSsid)) {
                ((Asset) asset).setEldWifiApSsid(deviceWifiApSsid);
            }
            if (!TextUtils.isEmpty(deviceWifiSsid)) {
                ((Asset) asset).setEldWifiSsid(deviceWifiSsid);
            }
            // Any return above zero counts as saved, e.g. 1 leads to sync and success, while 0
            // falls through to failure 63.
            if (this.equipmentUtil.updateEquipment(asset) > 0) {
                // The incremental asset sync is requested with the current session before the
                // caller is told of success.
                syncHelper.syncAssets(SyncType.INCREMENTAL_SYNC, getUserSession());
                sendSuccess();
                return;
            }
            sendFailure(63, "Vehicle update failed");
        }
    }
}
