/*
 * Manages the connection lifecycle of one vehicle bus device, moving its status between
 * DISCONNECTED, CONNECTING and CONNECTED. Each transition is recorded through
 * connectionStatusDbHelper, posted on EventBus, published through integrationPointsPublisher and
 * shown as a VbusService notification. requestConnection posts connect once onto the worker
 * handler. Subclasses extend connect to open a transport and pass a reader to setDataReader, which
 * starts it. resetConnection stops the reader and re-posts connect after a delay. Every status
 * change runs under lock, and once dispose sets disposed, later resets, connects and reader starts
 * return early.
 */
package com.solnonia.vtlib.vbus.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.VbusConnectionFailedActivityDialog;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import com.solnonia.vtlib.vbus.ble.VbusComponent;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class AbstractVbusDeviceManager implements VbusErrorHandler, VbusConnection {

    private final String deviceAddress;
    private final VbusVehicle selectedVehicle;
    private final IUserSession userSession;
    private final Handler workerHandler;
    private final DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final VtDevicePreferences devicePrefs;
    private final ReaderFactory dataReaderFactory;

    /**
     * Set once by requestConnection and never cleared here, so only the first request posts
     * connect; later attempts come from resetConnection's delayed repost.
     */
    private boolean connectRequested;

    private VbusDeviceConnectListener connectListener;
    private VbusComponent dataReader;

    private int connectionAttempts;
    private final int retryLimit = 2;

    private final Object lock = new Object();
    private final String logTag = AbstractVbusDeviceManager.class.getSimpleName();
    /**
     * A single shared instance, so removeCallbacks in resetConnection and dispose can cancel a
     * connect that is still queued before anything new is posted.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public final void run() {
            connect();
        }
    };

    private final Context appContext;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    /**
     * Volatile because requestConnection() and debug logging read these outside lock.
     */
    private volatile boolean disposed = false;
    /**
     * Starts as DISCONNECTED in the constructor and is written only under lock, in setDeviceName,
     * onDeviceDisconnected and onDeviceConnecting.
     */
    private volatile ConnectionStatus connectionStatus;

    /**
     * Delay between a reset and the next connect: 2 seconds, passed to postDelayed as 2000 ms.
     */
    private final Duration reconnectDelay = Duration.standardSeconds(2);

    // Check Retry Members
    private final Disposable timerSubscription;

    @Override
    public int getFirmwareVersion() {
        return retryLimit;
    }

    public final VbusVehicle getSelectedVehicle() {
        return selectedVehicle;
    }

    public final Handler getWorkerHandler() {
        return workerHandler;
    }

    public final VtDevicePreferences getDevicePrefs() {
        return devicePrefs;
    }

    public final ReaderFactory getDataReaderFactory() {
        return dataReaderFactory;
    }

    @Override
    public final String getDeviceName() {
        return deviceAddress;
    }

    public final Context getAppContext() {
        return appContext;
    }

    protected final ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    protected final boolean isDisposed() {
        return disposed;
    }

    public final void setConnectionAttempts(int connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
    }

    public final int getConnectionAttempts() {
        return connectionAttempts;
    }

    @Override
    public Observable<VbusData> getDataStream() {
        return dataReaderFactory.getCachedDataPublishSubject();
    }

    @Override
    public Observable<VbusData> getStatusStream() {
        return dataReaderFactory.getPublishSubject();
    }

    private IUserPreferenceUtil getUserPreferenceUtil() {
        return userSession.getUserPreferenceUtil();
    }

    public final boolean isConnected() {
        return this.connectionStatus == ConnectionStatus.CONNECTED;
    }

    public final boolean isConnecting() {
        return this.connectionStatus == ConnectionStatus.CONNECTING;
    }

    public final boolean isDisconnected() {
        return this.connectionStatus == ConnectionStatus.DISCONNECTED;
    }

    /**
     * Subclasses call this once their transport is open, and the reader starts straight away;
     * passing null makes startDataReader throw IllegalStateException.
     */
    protected final void setDataReader(VbusComponent dataReader) {
        this.dataReader = dataReader;
        startDataReader();
    }

    @Override
    public void requestConnection() {
        // Repeated calls and calls after dispose do nothing. onStarted runs on the caller's thread
        // before connect is queued on the worker thread.
        if (connectRequested || disposed) return;
        connectRequested = true;
        onStarted();
        this.workerHandler.post(this.connectRunnable);
    }

    @Override
    public void setListener(VbusDeviceConnectListener vbusDeviceConnectListener) {
        this.connectListener = vbusDeviceConnectListener;
    }

    protected void onStarted() {}

    /**
     * The base step only notifies the listener and moves to CONNECTING; overriding subclasses call
     * super first and then open their transport.
     */
    protected void connect() {
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "CONNECT connect starting connectionStatus="
                    + connectionStatus, null);

        if (this.connectListener != null)
            this.connectListener.onConnectRequest();

        // onDeviceConnecting does nothing while the status is already CONNECTING or CONNECTED, so
        // repeated connect calls write no duplicate CONNECTING record.
        onDeviceConnecting("Connecting to " + this.selectedVehicle.eldMacAddress());

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "connect finishing connectionStatus: " + connectionStatus, null);
    }

    @Override
    public void resetConnection(String message, boolean showDialog) {
        Log.d(logTag, "resetConnection: " + message);

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "RESET CONNECTION starting. device=" + selectedVehicle.eldMacAddress()
                    + " connectionStatus=" + connectionStatus + " message=" + message, null);

        synchronized (this.lock) {
            if (disposed) return;

            // A disconnect is recorded only from CONNECTED. A reset during CONNECTING leaves the
            // status as it is, so the next connect adds no second CONNECTING row.
            if (isConnected())
                onDeviceDisconnected("Disconnected");

            if (showDialog)
                showConnectionFailedDialog();

            // The reader is stopped and cleared here, so the reconnect must supply a fresh one
            // through setDataReader.
            stopDataReader();
            reportMessage(message);

            // Removing the pending connect first keeps at most one delayed connect queued. For
            // example, three resets within one second leave a single connect running 2000 ms after
            // the last one.
            workerHandler.removeCallbacks(connectRunnable);
            workerHandler.postDelayed(connectRunnable, reconnectDelay.getMillis());
        }

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "resetConnection finishing. connectionStatus="
                    + connectionStatus + " message=" + message, null);
    }

    @Override
    public void checkRetry() {

    }

    /**
     * Performs the transition to CONNECTED: records the status row, broadcasts and publishes it,
     * opens a VbusConnected malfunction event and plays the connect sound.
     */
    @Override
    public void setDeviceName(String message) {
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceConnected starting connectionStatus="
                    + connectionStatus + " message=" + message, null);

        synchronized (this.lock) {
            // Duplicate calls while already connected, and calls after dispose, are ignored.
            if (isConnected() || disposed) {
                return;
            }
            this.connectionStatus = ConnectionStatus.CONNECTED;
            long vehicleId = selectedVehicle.getVehicleId();

            connectionStatusDbHelper.startConnection(ConnectionStatus.CONNECTED, getUserPreferenceUtil().getUserServerId(), vehicleId);
            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
            integrationPointsPublisher.publishConnectionStatus(ConnectionStatus.CONNECTED);

            recordConnectionEvent(vehicleId);

            notifyVbusService(message,
                    Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.alert_connect_sound));
        }

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceConnected finishing connectionStatus=" + connectionStatus, null);
    }

    private void onDeviceDisconnected(String message) {
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceDisconnected starting connectionStatus="
                    + connectionStatus + " message=" + message, null);

        synchronized (this.lock) {
            // Returns early only when already DISCONNECTED, so this runs both from CONNECTED
            // (reset or dispose) and from CONNECTING (dispose).
            if (isDisconnected()) return;

            long vehicleId = this.selectedVehicle.getVehicleId();
            this.connectionStatusDbHelper.startConnection(ConnectionStatus.DISCONNECTED, this.getUserPreferenceUtil().getUserServerId(), vehicleId);

            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));
            integrationPointsPublisher.publishConnectionStatus(ConnectionStatus.DISCONNECTED);

            // Closes the VbusConnected event that recordConnectionEvent opened on connect.
            clearEldMalfunctions();

            // The sound plays only when leaving CONNECTED, not when leaving CONNECTING.
            boolean wasConnected = isConnected();
            this.connectionStatus = ConnectionStatus.DISCONNECTED;
            // Status is overwritten before the notification, because notifyVbusService reads
            // connectionStatus, so the notice carries DISCONNECTED.
            if (wasConnected) {
                notifyVbusService(message, Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.alert_disconnect_sound));
            }
        }

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceDisconnected finishing connectionStatus=" + connectionStatus + " message=" + message, null);
    }

    private void onDeviceConnecting(String message) {
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceConnecting starting connectionStatus=" + connectionStatus + " message=" + message, null);

        synchronized (this.lock) {
            if (this.isConnecting() || this.isConnected() || disposed) return;

            this.connectionStatus = ConnectionStatus.CONNECTING;
            long vehicleId = this.selectedVehicle.getVehicleId();
            this.connectionStatusDbHelper.startConnection(ConnectionStatus.CONNECTING, this.getUserPreferenceUtil().getUserServerId(), vehicleId);
            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.CONNECTING));
            this.integrationPointsPublisher.publishConnectionStatus(ConnectionStatus.CONNECTING);

            // No sound Uri is given, so entering CONNECTING shows a notification without the alert
            // sounds used on connect and disconnect.
            this.notifyVbusService(message, null);
        }

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "onDeviceConnecting finishing connectionStatus=" + connectionStatus + " message=" + message, null);
    }

    /**
     * The event time and the insert time come from two separate DateTime.now() calls, so they can
     * differ slightly.
     */
    private void recordConnectionEvent(long vehicleId) {
        EldMalfunction vbusConnectedEldMalfunction = new EldMalfunction.Builder()
                .eventType(EventType.VbusConnected)
                .eventTime(DateTime.now())
                .build();
        eldMalfunctionDbHelper.insertVbusConnected(vbusConnectedEldMalfunction, DateTime.now(), getUserPreferenceUtil().getUserServerId(),
                vehicleId);
    }

    private void clearEldMalfunctions() {
        eldMalfunctionDbHelper.endVbusConnected();
    }

    /**
     * Shows a notification with the current status and changes no state.
     */
    public final void reportMessage(String message) {
        notifyVbusService(message, null);
    }

    /**
     * Passes the current connectionStatus, so callers must update the status first for the
     * notification to reflect the new state.
     */
    private void notifyVbusService(String message, Uri uri) {
        VbusService.Companion.showNotification(appContext, message, uri, connectionStatus);
    }

    /**
     * True when the current HOS history entry is a Driving event.
     */
    protected final boolean isDriving() {
        return userSession.getHosAlgorithm().getCurrentHistory().getEventType() == EventType.Driving;
    }

    /**
     * Order matters. The timer is stopped first. Setting disposed under lock makes later resets,
     * connects and reader starts return early. The queued connect is cancelled, an open CONNECTING
     * or CONNECTED state is recorded as disconnected, and then the reader is stopped.
     */
    @Override
    public void dispose() {
        Log.d(logTag, "AbstractVbusDeviceManager.Dispose");
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "dispose starting connectionStatus="
                    + connectionStatus, null);

        timerSubscription.dispose();

        synchronized (this.lock) {
            disposed = true;
            connectionStatusDbHelper.closeOpenConnections();
            workerHandler.removeCallbacks(connectRunnable);
            if (isConnected() || isConnecting())
                onDeviceDisconnected("Disconnected");

            stopDataReader();
        }

        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "dispose finishing connectionStatus=" + connectionStatus, null);
    }

    /**
     * Callers must assign dataReader before calling; a null reader throws IllegalStateException.
     */
    private void startDataReader() {
        if (dataReader == null)
            throw new IllegalStateException("A data reader must be assigned first before calling this method.");

        synchronized (this.lock) {
            //Don't start the reader if the device has been disposed.
            if (disposed) {
                // A reader handed in after dispose is stopped and released rather than started.
                stopDataReader();
                return;
            }

            // DEVICE_FOUND is only posted on EventBus; unlike the other statuses, it is not
            // written to the database or published.
            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.DEVICE_FOUND));
            VbusComponent reader = dataReader;
            if (reader != null)
                reader.start();
        }
    }

    /**
     * Takes no lock itself; every caller shown holds lock. Calling it twice is harmless because
     * the reader is cleared after the first stop.
     */
    private void stopDataReader() {
        if (devicePrefs.isDebugMode())
            AppLogger.INSTANCE.log( logTag, "stopDataReader", null);

        VbusComponent reader = dataReader;
        if (reader != null)
            reader.stop();

        dataReader = null;
    }

    private void showConnectionFailedDialog() {
        // The dialog is suppressed while DIALOG_DISABLED is true in this preference file; the
        // constructor clears that file, so each new manager can show it again.
        if (appContext.getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", Context.MODE_PRIVATE).getBoolean("DIALOG_DISABLED", false))
            return;

        Intent connectionFailedDialogIntent = new Intent(appContext, VbusConnectionFailedActivityDialog.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an activity.
        connectionFailedDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra named ERROR_MESSAGE carries the device's MAC address.
        connectionFailedDialogIntent.putExtra("ERROR_MESSAGE", this.selectedVehicle.eldMacAddress());

        appContext.startActivity(connectionFailedDialogIntent);
    }

    public AbstractVbusDeviceManager(VbusVehicle selectedVehicle,
                                     IUserSession userSession,
                                     Handler workerHandler,
                                     DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper,
                                     EldMalfunctionProvider eldMalfunctionDbHelper,
                                     VtDevicePreferences devicePrefs,
                                     ReaderFactory dataReaderFactory) {
        this.selectedVehicle = selectedVehicle;
        this.userSession = userSession;
        this.workerHandler = workerHandler;
        this.connectionStatusDbHelper = connectionStatusDbHelper;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
        this.dataReaderFactory = dataReaderFactory;
        this.deviceAddress = this.selectedVehicle.eldMacAddress();

        // Names the reader factory by the device MAC address and registers this manager as its
        // error handler.
        this.dataReaderFactory.setManagerName(deviceAddress);
        this.dataReaderFactory.setErrorHandler(this);

        AppComponent appComponent = VtApplication.Companion.getInstance().getAppComponent();

        Context applicationContext = appComponent.getApplicationContext();
        this.appContext = applicationContext;

        IntegrationPointsPublisher publisher = appComponent.getIntegrationPointsPublisher();
        this.integrationPointsPublisher = publisher;

        // Clears any earlier DIALOG_DISABLED setting so the connection-failed dialog is enabled
        // again.
        appContext.getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", Context.MODE_PRIVATE)
                .edit().clear().apply();

        this.connectionStatus = ConnectionStatus.DISCONNECTED;

        // Runs checkRetry every 18 hours until disposed
        Disposable it = Observable.interval(18, TimeUnit.HOURS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public final void accept(Long it) {
                        checkRetry();
                    }
                });

        timerSubscription = it;
    }

    /**
     * Called at the start of every connect call, if a listener is set.
     */
    public interface VbusDeviceConnectListener {
        void onConnectRequest();
    }
}
