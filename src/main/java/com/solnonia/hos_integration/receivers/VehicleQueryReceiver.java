/*
 * Answers a vehicle query by broadcasting one vehicle's details. The asset is found by the name
 * extra or, when no name is given, by the current user session; a missing asset fails with code 62
 * and a named non-vehicle with 61. On success a reply intent is built on the request action plus
 * "_RESULT", carries the caller's request code back, and holds one extra per asset field read
 * below.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.util.AssetManager;

public final class VehicleQueryReceiver extends AbstractReceiver {
    private final AssetManager equipmentUtil;

    public VehicleQueryReceiver(Context context, AssetManager equipmentUtil, Intent intent) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
    }

    public void handle() {
        String vehicleName = getIntent().getStringExtra("HOS_VQ_VEHICLE_NAME");
        IAsset asset;
        // Only the named lookup checks that the asset type is Vehicle; the session path only
        // checks that an asset exists.
        if (vehicleName != null) {
            asset = this.equipmentUtil.getAssetByName(vehicleName);
            if (asset == null) {
                sendFailure(62, "Unknown vehicle name");
                return;
            } else if (asset.getAssetType() != AssetType.Vehicle) {
                sendFailure(61, "Not a vehicle");
                return;
            }
        } else {
            asset = this.equipmentUtil.getAssetForSession(getUserSession());
            if (asset == null) {
                sendFailure(62, "No current vehicle selected");
                return;
            }
        }
        // vehicleName is reused to hold the serial number, which goes out as the license-plate
        // extra, while the asset's name goes out as the vehicle-name extra.
        vehicleName = asset.getSerialNumber();
        State licensePlateState = asset.getState();
        String vbusDeviceName = asset.getName();
        String vin = asset.getVin();
        String vbusDevice = asset.getVbusDeviceId();
        // Each device extra takes one asset field as read here, e.g. the connection-type extra
        // carries getEldUsername() and the Wi-Fi SSID extra carries getEldToken().
        String deviceConnectionType = asset.getEldUsername();
        String deviceDescription = asset.getEldHost();
        String deviceMacAddress = asset.getEldFirmware();
        String deviceManufacturer = asset.getEldPort();
        String deviceName = asset.getEldSerialNumber();
        String deviceWifiApSsid = asset.getEldEndpoint();
        String deviceWifiSsid = asset.getEldToken();
        // The reply action is derived from the request, so a request sent with action X is
        // answered on X_RESULT.
        Intent broadcastIntent = new Intent(getIntent().getAction() + "_RESULT");
        // A RESULT_CODE of -1 is sent on this success path.
        broadcastIntent.putExtra("RESULT_CODE", -1);
        // Echoes the caller's REQUEST_CODE so it can match the reply; without one the reply
        // carries -1.
        broadcastIntent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        broadcastIntent.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE", vehicleName);
        // The state goes out as its enum constant name, or as an empty string when the asset has
        // no state.
        String str = "";
        if (licensePlateState != null) {
            str = licensePlateState.name();
        }
        broadcastIntent.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE_STATE", str);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_VEHICLE_NAME", vbusDeviceName);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_VIN", vin);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_VBUS_DEVICE", vbusDevice);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_CONNECTION_TYPE", deviceConnectionType);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_DESCRIPTION", deviceDescription);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_MAC_ADDRESS", deviceMacAddress);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_MANUFACTURER", deviceManufacturer);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_NAME", deviceName);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_AP_SSID", deviceWifiApSsid);
        broadcastIntent.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_SSID", deviceWifiSsid);
        getContext().sendBroadcast(broadcastIntent);
    }
}
