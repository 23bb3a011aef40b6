/*
 * Builds one VbusComponent per connection kind by switching on the device enum of the current
 * VbusVehicle. Every reader gets the same context, preferences, session, worker handler, manager
 * name, error handler and the two shared PublishSubjects. Readers push VbusData into those
 * subjects, and consumers subscribe through the two getters, which deliver on the worker handler's
 * looper once setWorkerHandler has run. The setters must run before any create method, since every
 * create method dereferences vbusVehicle and passes the other fields as they stand at that moment.
 * Each create method accepts only its own device cases and throws IllegalArgumentException for any
 * other.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.adapter.BluetoothSocketConnection;
import com.solnonia.vtlib.vbus.adapter.BluetoothStreamAdapter;
import com.solnonia.vtlib.vbus.adapter.ParcelFileConnection;
import com.solnonia.vtlib.vbus.adapter.SocketConnection;
import com.solnonia.vtlib.vbus.device.VbusErrorHandler;

import java.net.InetAddress;

// Creates the data reader that matches the device type of the current vehicle.
public final class ReaderFactory {
    /**
     * Public and mutable, but each reader receives the current value at construction, so
     * reassigning these later does not reach readers already built.
     */
    public String managerName;
    public Handler workerHandler;
    public VbusVehicle vbusVehicle;
    public VbusErrorHandler errorHandler;

    /**
     * Evaluates to "ReaderFactory" and tags the error log written before each rejected device.
     */
    private final String logTag = ReaderFactory.class.getSimpleName();
    private final IUserSession userSession;
    private final VtDevicePreferences devicePreferences;
    private final Context appContext;
    /**
     * Cached and live data travel on separate subjects; both are shared by every reader this
     * factory creates, so readers from successive calls emit into the same two streams.
     */
    private final io.reactivex.subjects.PublishSubject<VbusData> cachedDataPublishSubject;
    private final io.reactivex.subjects.PublishSubject<VbusData> publishSubject;
    /**
     * Holds what the getters hand out: the raw subject until setWorkerHandler runs, then a
     * looper-bound wrapper of it.
     */
    private io.reactivex.Observable<VbusData> cachedDataObservable;
    private io.reactivex.Observable<VbusData> publishObservable;

    public ReaderFactory(Context appContext, VtDevicePreferences devicePreferences, IUserSession userSession) {
        this.appContext = appContext;
        this.devicePreferences = devicePreferences;
        this.userSession = userSession;
        cachedDataPublishSubject = io.reactivex.subjects.PublishSubject.create();
        publishSubject = io.reactivex.subjects.PublishSubject.create();
        // Until a worker handler is set, subscribers receive items on whatever thread the reader
        // emits from.
        cachedDataObservable = cachedDataPublishSubject;
        publishObservable = publishSubject;
    }

    /**
     * Returns whichever observable is current, so a caller that fetched it before setWorkerHandler
     * keeps the unscheduled stream. Being a PublishSubject underneath, it delivers only items
     * emitted after subscription.
     */
    public final io.reactivex.Observable<VbusData> getPublishSubject() {
        return publishObservable;
    }

    public final io.reactivex.Observable<VbusData> getCachedDataPublishSubject() {
        return cachedDataObservable;
    }

    public final void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public final void setVbusVehicle(VbusVehicle vbusVehicle) {
        this.vbusVehicle = vbusVehicle;
    }

    public final void setErrorHandler(VbusErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * A null handler fails at getLooper. Calling this again rebuilds both wrappers from the raw
     * subjects, so observeOn stages never stack; only newly fetched observables pick up the new
     * looper.
     */
    public final void setWorkerHandler(Handler workerHandler) {
        this.workerHandler = workerHandler;
        // observeOn moves delivery of each item to the looper's thread, so subscriber code runs on
        // the worker thread instead of the emitting thread.
        this.publishObservable = this.publishSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(workerHandler.getLooper()));
        this.cachedDataObservable = this.cachedDataPublishSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(workerHandler.getLooper()));
    }

    /**
     * Four ATRACK variants share TioDataReader, and the device enum is passed as the last argument
     * so the reader receives the exact variant. For example, ATRACK_AX11_OBDII yields a
     * TioDataReader given ATRACK_AX11_OBDII, while GENX6 is logged and rejected with "Invalid TIO
     * Data Reader: GENX6".
     */
    public final VbusComponent createTioReader(com.telit.terminalio.TIOPeripheral peripheral) {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case ATRACK_AK11:
            case ATRACK_AK11_OBDII:
            case ATRACK_AX11:
            case ATRACK_AX11_OBDII:
                reader = (VbusComponent)(new TioDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, peripheral, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler, this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()));
                break;
            default:
                // The error is logged first, then the exception message is built from the enum
                // name read again from vbusVehicle.
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid TIO Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * Seven device constants map to six reader classes. Both ATRACK_AX7B constants share
     * Ax7bDataReader without the enum being passed, unlike the TIO path. Every reader here
     * receives the raw BluetoothDevice rather than an open connection.
     */
    public final VbusComponent createBluetoothReader(BluetoothDevice btDevice) {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case GENX6:
                reader = (VbusComponent)(new GenXDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case XIRGO:
                reader = (VbusComponent)(new XirgoBleManager(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case IOSIX:
                reader = (VbusComponent)(new IoSixDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case ASTUS:
                reader = (VbusComponent)(new BleDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case ATRACK_AX7B:
            case ATRACK_AX7B_OBDII:
                reader = (VbusComponent)(new Ax7bDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case CALAMP_LMU_4230BLE:
                reader = (VbusComponent)(new CalampBleDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid BLE  Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * The parameter is declared as BluetoothSocketConnection, but every accepted case casts it to
     * BluetoothStreamAdapter, so a connection of another type fails with ClassCastException. An
     * unsupported device is rejected before any cast, because the casts sit inside the matched
     * cases.
     */
    public final VbusComponent createStreamReader(BluetoothSocketConnection streamAdapter) {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case ATBS_INTERPRETER:
                reader = (VbusComponent)(new AtbsInterpreterDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)streamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            // AU7 and both AX9 variants share AtrackStreamDataReader. For example,
            // ATRACK_AX9_J1939 and ATRACK_AU7 produce the same reader class, and only the shared
            // vbusVehicle differs.
            case ATRACK_AU7:
            case ATRACK_AX9_OBD2:
            case ATRACK_AX9_J1939:
                reader = (VbusComponent)(new AtrackStreamDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)streamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            case CALAMP_LMU_4230BT:
                reader = (VbusComponent)(new CalampStreamDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)streamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            // Four ELM constants, covering J1708, J1939 and OBD2, all go to ElmStreamDataReader.
            case ELM325_J1708:
            case ELM327_J1939:
            case ELM327_J1939_GREEN:
            case ELM327_OBD2:
                reader = (VbusComponent)(new ElmStreamDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)streamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Bluetooth Classic Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    public final VbusComponent createCalAmpMdtReader() {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case CALAMP_CMF_MDT:
                reader = (VbusComponent)(new CalampCmfMdtDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid CalAmp Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * CALAMP_SERIAL reuses CalampStreamDataReader, the class createStreamReader builds for
     * CALAMP_LMU_4230BT, here fed a ParcelFileConnection cast to BluetoothStreamAdapter. The local
     * is typed Object and cast to VbusComponent only at the return.
     */
    public final VbusComponent createSerialReader(ParcelFileConnection parcelFileDescriptorStreamAdapter) {
        Object reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case CALAMP_SERIAL:
                // The cast requires the ParcelFileConnection to also be a BluetoothStreamAdapter;
                // otherwise a ClassCastException is thrown.
                reader = new CalampStreamDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)parcelFileDescriptorStreamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler);
                break;
            case GEOTAB:
                reader = new GeotabDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)parcelFileDescriptorStreamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler);
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Serial Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return (VbusComponent)reader;
    }

    /**
     * Only LYTX_SV2 is accepted. The SocketConnection is cast to BluetoothStreamAdapter, the same
     * stream type the Bluetooth and serial readers take.
     */
    public final VbusComponent createWifiReader(SocketConnection networkStreamAdapter) {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case LYTX_SV2:
                reader = new LytxDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, (BluetoothStreamAdapter)networkStreamAdapter, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler);
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Wifi Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * Unlike the stream-based methods, no connection object is passed in; DigiWvaDataReader
     * receives only the InetAddress for DIGI_WVA.
     */
    public final VbusComponent createDigiReader(InetAddress address) {
        Object reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case DIGI_WVA:
                reader = new DigiWvaDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, address, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler);
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Digi Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return (VbusComponent)reader;
    }

    /**
     * GEOMETRIS is absent from createBluetoothReader's switch, so a Geometris vehicle must come
     * through this method even though both take a BluetoothDevice; the other method rejects it.
     */
    public final VbusComponent createGeometrisReader(BluetoothDevice btDevice) {
        Object reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case GEOMETRIS:
                reader = new GeometrisDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, btDevice, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler);
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Geometris Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return (VbusComponent)reader;
    }

    /**
     * ATLAS, MGNOBDBA and PACIFIC_TRACK all produce a TelemetryManager. No device, address or
     * stream is passed, so the manager is built from the shared fields alone.
     */
    public final VbusComponent createPacificTrackReader() {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case ATLAS:
            case MGNOBDBA:
            case PACIFIC_TRACK:
                reader = (VbusComponent)(new TelemetryManager(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid PacificTrack Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * Only AZUGA is accepted and no transport argument is passed. The rejection message reads
     * "Invalid Serial Data Reader", the same text createSerialReader uses.
     */
    public final VbusComponent createAzugaReader() {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case AZUGA:
                reader = (VbusComponent)(new AzugaDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Serial Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }

    /**
     * SIMULATOR is accepted with no transport argument, so this reader gets only the shared fields
     * and the two subjects.
     */
    public final VbusComponent createSimulatorReader() {
        VbusComponent reader;
        switch(this.vbusVehicle.getVbusDeviceInfo().getVbusDevice()) {
            case SIMULATOR:
                reader = (VbusComponent)(new SimulatorDataReader(this.appContext, this.devicePreferences, this.userSession, this.workerHandler, this.vbusVehicle, this.managerName, this.cachedDataPublishSubject, this.publishSubject, this.errorHandler));
                break;
            default:
                Log.e(this.logTag, "Incorrect Data Reader Creator Called");
                String message = "Invalid Simulator Data Reader: " + this.vbusVehicle.getVbusDeviceInfo().getVbusDevice().name();
                throw new IllegalArgumentException(message);
        }

        return reader;
    }
}
