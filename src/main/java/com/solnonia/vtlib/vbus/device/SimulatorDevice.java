/*
 * A device connection for the SIMULATOR type that needs no physical link. On connect it lets the
 * base class run its own connect steps and then installs the simulator reader from the shared
 * ReaderFactory.
 */
package com.solnonia.vtlib.vbus.device;

import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;

import kotlin.jvm.internal.Intrinsics;

public final class SimulatorDevice extends AbstractVbusDeviceManager {
    @Override
    protected void connect() {
        super.connect();
        this.setDataReader(this.getDataReaderFactory().createSimulatorReader());
    }

    /**
     * Unlike the other devices, devicePrefs is the fourth parameter here; it is reordered when
     * passed to super, and the factory's SIMULATOR case passes arguments in this order.
     */
    public SimulatorDevice(VbusVehicle selectedVehicle, IUserSession userSession, Handler workerHandler, VtDevicePreferences devicePrefs, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, EldMalfunctionProvider eldMalfunctionDbHelper, ReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(connectionStatusDbHelper, "connectionStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(dataReaderFactory, "dataReaderFactory");
    }
}
