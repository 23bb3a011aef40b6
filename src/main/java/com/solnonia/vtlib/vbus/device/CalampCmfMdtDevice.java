package com.solnonia.vtlib.vbus.device;

import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;

/**
 * Nothing in the code tells this device's protocol, so it is never reached: each connect reports
 * the device as unreachable through the reset path, which retries.
 */
public final class CalampCmfMdtDevice extends AbstractVbusDeviceManager {
    @Override
    protected void connect() {
        super.connect();
        resetConnection("Unable to reach " + getDeviceName(), true);
    }

    public CalampCmfMdtDevice(VbusVehicle selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs, ReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }
}
