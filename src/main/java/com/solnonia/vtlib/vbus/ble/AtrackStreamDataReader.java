package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import com.solnonia.vtlib.vbus.adapter.BluetoothStreamAdapter;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.device.VbusErrorHandler;

import io.reactivex.Observer;

/**
 * Nothing in the code tells this device's data format, so this reader reads nothing: once
 * started it reports the device as unreachable through the error handler, which resets the link.
 */
public final class AtrackStreamDataReader extends BaseVbusManager {
    @Override
    public void start() {
        getErrorHandler().resetConnection("No data from " + getManagerName(), true);
    }

    public AtrackStreamDataReader(Context appContext, VtDevicePreferences devicePreferences, IUserSession userSession, Handler workerHandler, VbusVehicle selectedVehicle, String managerName, BluetoothStreamAdapter streamAdapter, Observer<VbusData> vbusCachedDataObserver, Observer<VbusData> vbusDataObserver, VbusErrorHandler errorHandler) {
        super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, vbusCachedDataObserver, vbusDataObserver, errorHandler);
    }
}
