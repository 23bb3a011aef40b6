/*
 * Chooses and builds the device connection class for a vehicle from the EldDeviceType in its
 * device info. The factory holds the services every device needs and passes the same instances to
 * each one it creates. Before building a device, createDevice stores the vehicle and worker
 * handler on the shared ReaderFactory, so that factory holds the latest vehicle's settings.
 * Several device types map to one class, and a type with no case raises IllegalArgumentException.
 */
package com.solnonia.vtlib.vbus.device;

import android.os.Handler;
import android.util.Log;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;

import kotlin.jvm.internal.Intrinsics;

public final class VbusDeviceFactory {
    private final IUserSession userSession;
    private final DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final VtDevicePreferences devicePrefs;
    /**
     * The same ReaderFactory object is given to every device this factory creates, and each
     * createDevice call updates its vehicle and handler.
     */
    private final ReaderFactory dataReaderFactory;

    public final VbusConnection createDevice(VbusVehicle vbusVehicle, Handler handler) {
        Intrinsics.checkParameterIsNotNull(vbusVehicle, "vbusVehicle");
        Intrinsics.checkParameterIsNotNull(handler, "handler");
        // These setters run on each call before any device exists, so readers built from this
        // factory afterwards see this vehicle and handler, including readers requested by devices
        // created earlier.
        this.dataReaderFactory.setVbusVehicle(vbusVehicle);
        this.dataReaderFactory.setWorkerHandler(handler);
        EldDeviceType deviceType = vbusVehicle.getVbusDeviceInfo().getVbusDevice();
        // A null device type makes the switch throw NullPointerException before any case or the
        // default branch is reached.
        switch(deviceType) {
            case ASTUS:
                return (VbusConnection)(new AstusDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case ATBS_INTERPRETER:
                return (VbusConnection)(new BluetoothSocketDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            // Four Atrack types, with and without OBDII, share one device class; for example
            // ATRACK_AX11_OBDII builds an AtrackAk11Device.
            case ATRACK_AK11:
            case ATRACK_AK11_OBDII:
            case ATRACK_AX11:
            case ATRACK_AX11_OBDII:
                return (VbusConnection)(new AtrackAk11Device(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case ATRACK_AX7B:
            case ATRACK_AX7B_OBDII:
                return (VbusConnection)(new AtrackAx7bDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case ATRACK_AU7:
            // The AX9 types build AtrackAu7Device, so the class chosen does not always follow the
            // model name.
            case ATRACK_AX9_OBD2:
            case ATRACK_AX9_J1939:
                return (VbusConnection)(new AtrackAu7Device(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case CALAMP_CMF_MDT:
                return (VbusConnection)(new CalampCmfMdtDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case CALAMP_LMU_4230BT:
                return (VbusConnection)(new CalampLmu4230btDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case CALAMP_LMU_4230BLE:
                return (VbusConnection)(new CalampLmu4230bleDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case CALAMP_SERIAL:
                return (VbusConnection)(new CalampSerialDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case DIGI_WVA:
                return (VbusConnection)(new DigiWvaDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            // The ELM325 J1708 type falls into the same Elm327Device as the three ELM327 variants.
            case ELM325_J1708:
            case ELM327_J1939:
            case ELM327_J1939_GREEN:
            case ELM327_OBD2:
                return (VbusConnection)(new Elm327Device(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case GENX6:
                return (VbusConnection)(new GenX6Device(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case GEOMETRIS:
                return (VbusConnection)(new GeometrisBleDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case GEOTAB:
                return (VbusConnection)(new GeotabObdDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case IOSIX:
                return (VbusConnection)(new IosixBtDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case LYTX_SV2:
                return (VbusConnection)(new LytxSv2Device(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case AZUGA:
                return (VbusConnection)(new AzugaDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case ATLAS:
            // Three different types share TrackerConnection, the class that TrackerFirmwareUpdater
            // also works with.
            case MGNOBDBA:
            case PACIFIC_TRACK:
                return (VbusConnection)(new TrackerConnection(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case XIRGO:
                return (VbusConnection)(new XirgoDevice(vbusVehicle, this.userSession, handler, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.devicePrefs, this.dataReaderFactory));
            case SIMULATOR:
                // SimulatorDevice takes devicePrefs before the two database helpers, so the
                // argument order here differs from every other case.
                return (VbusConnection)(new SimulatorDevice(vbusVehicle, this.userSession, handler, this.devicePrefs, this.connectionStatusDbHelper, this.eldMalfunctionDbHelper, this.dataReaderFactory));
            // Reached by any EldDeviceType value not listed above; the error is logged and then
            // thrown with the device type in the message.
            default:
                Log.e(this.getClass().getSimpleName(), "Not Reached");
                throw new IllegalArgumentException("Unknown VbusDevice: " + vbusVehicle.getVbusDeviceInfo().getVbusDevice());
        }
    }

    public VbusDeviceFactory(IUserSession userSession, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs, ReaderFactory dataReaderFactory) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(connectionStatusDbHelper, "connectionStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(dataReaderFactory, "dataReaderFactory");
        this.userSession = userSession;
        this.connectionStatusDbHelper = connectionStatusDbHelper;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
        this.dataReaderFactory = dataReaderFactory;
    }
}
