/*
 * A device connection that reads vehicle data over a BluetoothSocket. VbusDeviceBase supplies the
 * socket and calls createDataReader; this class wraps that socket in a BluetoothSocketConnection
 * and asks the shared ReaderFactory for a stream reader built on it. The constructor only forwards
 * its arguments to the base class.
 */
package com.solnonia.vtlib.vbus.device;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import com.solnonia.vtlib.vbus.ble.VbusComponent;
import com.solnonia.vtlib.vbus.adapter.BluetoothSocketConnection;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothSocketDevice extends VbusDeviceBase {
    @Override
    protected VbusComponent createDataReader(BluetoothSocket btSocket) {
        Intrinsics.checkParameterIsNotNull(btSocket, "btSocket");
        return this.getDataReaderFactory().createStreamReader(new BluetoothSocketConnection(btSocket));
    }

    public BluetoothSocketDevice(VbusVehicle selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs, ReaderFactory dataReaderFactory) {
        // Java needs the super call first, so the base constructor gets these values before the
        // null checks below run.
        super(selectedVehicle, userSession, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(connectionStatusDbHelper, "connectionStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(dataReaderFactory, "dataReaderFactory");
    }
}
