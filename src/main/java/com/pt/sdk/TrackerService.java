/*
 * Acts as the process-wide entry point for talking to one BLE tracker over a UART-style GATT
 * service. initialize either binds and starts UartService, whose Uart wrapper is created later in
 * onServiceConnected, or adopts a Service the app supplies; both paths create the MsgHandlerThread
 * that carries requests and statuses. Connection calls go to Uart, upgrades run on an
 * UpgradeHandlerThread, diagnostics run on a DiagsHandlerThread, and shared tracker state sits in
 * TrackerModel. The expected order is Sdk initialization, then initialize, then connect and the
 * other calls, with destroy or shutdown to release.
 */
package com.pt.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.DeviceInfo;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackerService {

    // Log
    public static final String TAG = "PT";

    /**
     * Notification id given to startForeground in runInForeground; stopForeground in
     * runInForegroundCancel removes that notification.
     */
    private static final int UART_NOTI_ID = 11;
    /**
     * Chunk size for writeControlData, kept separately from TrackerModel.BLE_NUS_MAX_DATA_LEN.
     */
    private static final int BLE_NUS_MAX_DATA_LEN = 20;
    public static final int DEFAULT_REQ_TIME_OUT = 2000;
    /**
     * Created eagerly when the class loads; every caller shares this instance and its state.
     */
    private static TrackerService ourInstance = new TrackerService();

    protected Service mUartService = null;
    protected TrackerModel mModel = new TrackerModel();

    private boolean mSvcBound = false;
    protected Uart mUart = null;

    /**
     * Binding is asynchronous: mUartService and mUart stay null until onServiceConnected runs, so
     * connect or upgrade called right after initialize(Context) can still throw
     * IllegalStateException.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mUartService = ((UartService.LocalBinder) service).getService();
            Log.i(TAG, "TS: onServiceConnected mUartService = " + mUartService + "initialized.");
            mSvcBound = true;
            mUart = new Uart(getInstance(), mUartService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; mUartService and mUart keep their references, so
            // isInitialized still reports true.
            Log.w(TAG, "TS: onServiceDisconnected; Cleanup not performed");
            mSvcBound = false;
        }
    };

    protected MsgHandlerThread mMHT = null;
    protected UpgradeHandlerThread mUHT = null;
    protected DiagsHandlerThread mDHT = null;

    public static TrackerService getInstance() {

        return ourInstance;
    }

    /**
     * Must be called after initialize, which creates mMHT.
     */
    public void setReqHandler(BaseRequest.Type reqType, RequestHandler handler) {
        mMHT.setReqHandler(reqType.value(), handler);
    }

    public void initialize(Context context) {

        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        if (mUartService != null) {
            throw new IllegalStateException("Service already initialized.");
        }

        // bindService supplies the connection callback, and startService keeps the service running
        // on its own after unbinding; destroy undoes both with unbindService and stopSelf.
        Intent gattServiceIntent = new Intent(context.getApplicationContext(), UartService.class);
        context.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        context.getApplicationContext().startService(gattServiceIntent);

        // service is initialized
        mMHT = new MsgHandlerThread(context.getApplicationContext(), this);

        Log.d(TAG, "TS: initialize");
    }

    /**
     * Here the app owns the service and mSvcBound stays false. As a result runInForeground and
     * runInForegroundCancel do nothing, and destroy neither unbinds nor stops the service, leaving
     * mUartService set.
     */
    public void initialize(Service service) {
        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        // Use this when the main app wants to initialize the
        // WS in its process and it also manages the usvc
        mUartService = service;
        mUart = new Uart(this, mUartService);

        // service is initialized
        mMHT = new MsgHandlerThread(service.getApplicationContext(), this);

        Log.d(TAG, "TS: initialize, with client Service");
    }

    public boolean connect(String address)
            throws TrackerAlreadyConnectedException,
            TrackerNotFoundException {
        Log.d(TAG, "TS: connecting ..." + address);
        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("unspecified address.");
        }

        // The checks above cover SDK state, service presence and a null or empty address; the
        // declared exceptions and the boolean come from Uart.connect.
        return mUart.connect(address);

    }

    public void disconnect() {
        Log.d(TAG, "TS: disconnect");
        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }
        if (mUart != null) {
            mUart.disconnect();
        }

        // Any running upgrade is cancelled after the link is dropped, which also calls
        // cancelAllRequests on mMHT.
        cancelUpgrade();
    }

    /**
     * Close Gatt client. After calling close, it is wise to
     * also set service reference to null.
     */
    public void close() {
        Log.d(TAG, "TS: close");

        // Unlike disconnect, close before initialization returns silently instead of throwing
        // IllegalStateException.
        if (mUartService == null) {
            return;
        } else {
            if (mUart != null) {
                mUart.close();
            }

            cancelUpgrade();
        }
    }

    public boolean isConnected() {
        if (mUartService != null) {
            return mUart.isConnected();
        } else {
            return false;
        }
    }

    public boolean isSynched() {
        if (mUartService != null) {
            return mUart.isConnected() && mModel.isSynched;
        } else {
            return false;
        }
    }


    public boolean isInitialized() {
        return mUartService != null;
    }

    /**
     * Cancels any pending foreground service
     * and broadcast receivers.
     * Disconnect/ Close the GATT client
     */
    public void destroy(Context context) {
        Log.i(TAG, "TS: destroy ...");

        // Teardown order: TX notifications and the foreground notification are switched off while
        // the service is still reachable, then an upgrade is cancelled, the message thread
        // stopped, and finally the service unbound and stopped.
        setTXNotification(false);
        runInForegroundCancel();

        cancelUpgrade();

        if (mMHT != null) {
            // The thread is stopped but the field keeps its reference; initialize creates a new
            // one.
            mMHT.reset();
            mMHT.interrupt();
            mMHT.quit();
        }

        // Taken only when initialize(Context) bound the service; clearing mUartService makes
        // isInitialized false so initialize may run again.
        if (mSvcBound) {
            Log.i(TAG, "TS: unbinding mUartService= " + mUartService);
            context.getApplicationContext().unbindService(mServiceConnection);
            mUartService.stopSelf();
            mSvcBound = false;
            mUartService = null;
        }

        if (mUart != null) {
            // Clear all available trackers to free resource
            mUart.mRecentDevices.clear();
        }

        Log.d(TAG, "TS: destroyed.");
    }

    /**
     * Unlike destroy, this drops and closes the GATT link but leaves the service bound and
     * running. disconnect throws IllegalStateException when the service is not initialized, so
     * this must follow initialize.
     */
    protected void shutdown(Context context) {
        setTXNotification(false);
        runInForegroundCancel();

        disconnect();
        close();

        if (mMHT != null) {
            mMHT.interrupt();
            mMHT.quit();
        }

        Log.d(TAG, "TS: shutdown.");
    }

    /**
     * Sends one control message as a series of writes no longer than BLE_NUS_MAX_DATA_LEN bytes
     * each; null or empty data and a missing service are rejected before any write.
     */
    protected boolean writeControlData(byte[] pData) {
        if (pData == null || pData.length == 0) {
            throw new IllegalArgumentException();
        }

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        byte[] buffer = pData;
        int i = 0;
        boolean result = false;
        int msgLen = buffer.length;

        while (i < msgLen) {
            // Example: 45 bytes go out as slices 0-19, 20-39 and 40-44. Each write is synchronous,
            // and the loop stops at the first failed one, returning false with the rest unsent;
            // otherwise the result of the last write, true, is returned.
            int txLen = (msgLen - i) > BLE_NUS_MAX_DATA_LEN ? BLE_NUS_MAX_DATA_LEN : (msgLen - i);
            byte[] txBytes = Arrays.copyOfRange(buffer, i, i + txLen);
            result = mUart.writeRXCharacteristicSync(txBytes);
            if (!result) {
                break;
            }
            i += txLen;
        }
        return result;
    }

    // Notify UART service for data available
    protected void setTXNotification(Boolean isEnable) {
        // Skipped when there is no service or no connection, so destroy and shutdown can call it
        // in any state.
        if (mUartService != null && mUart.isConnected()) {
            mUart.setTXNotification(isEnable);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return mModel.mDevInfo;
    }

    protected TrackerModel getModel() {
        return mModel;
    }

    /**
     * Turns this service to foreground service
     * using a persistent notification.
     * Intent is the link to pending activity intent
     */
    public void runInForeground(Context context, PendingIntent intent) {
        // All three conditions must hold, otherwise no notification is shown and the caller is not
        // told. The ongoing notification opens the given PendingIntent when tapped.
        if (mUartService != null && mUart.isConnected() && mSvcBound) {
            // Invoked only when service is running
            Notification.Builder notBuilder = new Notification.Builder(mUartService)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mUartService.getResources().getString(R.string.app_name))
                    .setContentText(mUartService.getResources().getString(R.string.tracker_running))
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setContentIntent(intent)
                    ;

            NotificationManager systemSrv = (NotificationManager) mUartService.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notBuilder.build();

            Log.d(TAG, "TS: US in f/g");
            mUartService.startForeground(UART_NOTI_ID, notification);
        }
    }

    public void runInForegroundCancel() {
        if (mUartService != null && mSvcBound) {
            Log.d(TAG, "TS: US f/g cancel");
            // stopForeground(true) also removes the notification; the same guard makes this do
            // nothing when the service is not bound.
            mUartService.stopForeground(true);
        }
    }


    /**
     * Start Firmware upgrade. Firmware is downloaded
     * when the respective upgrade completion handler
     * is invoked.
     *
     * @return 0 on success, -1 on not ready or error
     */
    public int upgrade() {
        // Checks run in a fixed order and the first failure throws: service, API key, network,
        // connection, then DeviceInfo, where a non-null value is what counts as synched.
        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
            throw new IllegalArgumentException(
                    "API Key is not configured!");
        }

        ConnectivityManager cmgr = (ConnectivityManager) mUartService.getSystemService(mUartService.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        boolean isNetConnected = false;
        if (ni != null) {
            isNetConnected = ni.isConnected();
        }

        if (!isNetConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        if (getDeviceInfo() == null) {
            throw new IllegalStateException("Device is not synched!");
        }

        // An upgrade already running gives -1 instead of an exception; otherwise a new
        // UpgradeHandlerThread is created and started through init.
        if (isUpgrading()) {
            return -1;
        }

        mUHT = new UpgradeHandlerThread(this);
        mUHT.init();

        return 0;
    }

    /**
     * Upgrades from a firmware image the caller supplies, so the API key and network checks of
     * upgrade() are left out.
     */
    public int upgrade(String name, Long size, byte[] data) {
        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        if (getDeviceInfo() == null) {
            throw new IllegalStateException("Device is not synched!");
        }

        if (isUpgrading()) {
            return -1;
        }

        mUHT = new UpgradeHandlerThread(this);
        mUHT.init(name, size, data);

        return 0;
    }

    /**
     * Check if Upgrade is running.
     *
     * @return true when it is running
     */
    public boolean isUpgrading() {
        // False while mUHT is null, which holds before the first upgrade and after cancelUpgrade;
        // otherwise the thread's mState decides.
        return mUHT != null && mUHT.mState != 100;
    }

    @Deprecated
    public int getUpgradeProgress() {
        return 0;
    }

    public void cancelUpgrade() {
        // Does nothing unless an upgrade is running. Dropping mUHT makes isUpgrading false at
        // once.
        if (isUpgrading()) {
            mUHT.cancel();
            mUHT = null;
            mMHT.cancelAllRequests();
        }
    }

    public boolean isUpgradeAvailable() {
        if (mUartService == null) {
            // Blocking check with the same preconditions as upgrade(), except that sync is judged
            // by isSynched rather than DeviceInfo. It asks the tracker for its status and waits
            // for the reply or an error, but returns true at once if an upgrade is already
            // running.
            throw new IllegalStateException("Service not initialized");
        }
        if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
            throw new IllegalArgumentException(
                    "API Key is not configured!");
        }

        ConnectivityManager cmgr = (ConnectivityManager) mUartService.getSystemService(mUartService.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        boolean isNetConnected = false;
        if (ni != null) {
            isNetConnected = ni.isConnected();
        }

        if (!isNetConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        if (!getInstance().isSynched()) {
            throw new IllegalStateException("Device is not synched!");
        }

        if (isUpgrading()) {
            return true;
        }

        Log.d(TAG, "Chk for upgrade ...");

        // The latch has no timeout of its own; the caller stays blocked until onRecv or onError
        // counts it down.
        final CountDownLatch mWait = new CountDownLatch(1);

        // Carries the answer from the callback back to the waiting caller; it stays false unless a
        // non-empty firmware list is found.
        final AtomicBoolean pRes = new AtomicBoolean();

        pRes.set(false);

        sendRequest(
                new GetDeviceStatus(),
                new StatusHandler() {
                    @Override
                    public void onRecv(Context context, BaseStatus status) {
                        // Telemetry is posted before the firmware lookup, and a failure in either
                        // still reaches the finally block.
                        try {
                            // Send Telemetry data
                            TelemeteryMgt.post(mUart.mBluetoothDeviceAddress,
                                    status, mModel.mDevInfo);

                            List<Firmware> firmwares;
                            PtError error = new PtError();
                            // A device name starting with HOS selects CHFirmwareMgt, which takes
                            // only DeviceInfo; other names use FirmwareMgt, which also takes the
                            // device address.
                            if (TrackerService.getInstance().getDevice().getName().startsWith("HOS")) {
                                firmwares = CHFirmwareMgt.get(TrackerService.getInstance().getDeviceInfo(), error);

                            } else {
                                firmwares = FirmwareMgt.get(TrackerService.getInstance().mUart.mBluetoothDeviceAddress,
                                        TrackerService.getInstance().getDeviceInfo(), error);
                            }

                            // A null list means the lookup failed and error holds the reason; an
                            // empty list also leaves the answer false.
                            if (firmwares != null) {
                                if (!firmwares.isEmpty()) {
                                    pRes.set(true);
                                }
                            } else {
                                Log.w(TAG, "PT WS Error:" + error.toString());
                            }
                        } finally {
                            // Counting down in finally releases the waiting caller even when
                            // telemetry or the firmware lookup throws.
                            mWait.countDown();
                        }
                    }

                    @Override
                    public void onError(Context context) {
                        mWait.countDown();
                    }
                }, DEFAULT_REQ_TIME_OUT);

        try {
            mWait.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored, and whatever pRes holds, false unless set
            // already, is returned without waiting further.
            Thread.currentThread().interrupt();
        }

        Log.d(TAG, "Chk for upgrade done.");

        return pRes.get();
    }

    public void runDiags() {
        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        ConnectivityManager cmgr = (ConnectivityManager) mUartService.getSystemService(mUartService.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        boolean isNetConnected = false;
        if (ni != null) {
            isNetConnected = ni.isConnected();
        }

        if (!isNetConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        Log.i(TAG, "Run diags ...");

        // Needs network and a connection but, unlike upgrade, no API key or sync; each call
        // creates a fresh DiagsHandlerThread and replaces mDHT.
        mDHT = new DiagsHandlerThread(this);
        mDHT.init();
    }

    public void sendRequest(BaseRequest request,
                            StatusHandler statusHandler,
                            int timeout) {
        // Serialized here only to reject an empty payload with IllegalArgumentException before the
        // request is handed to mMHT.
        byte[] dataBytes = request.toBytes();
        if (dataBytes.length == 0) {
            throw new IllegalArgumentException("payload length is zero!");
        }

        mMHT.sendRequest(request, statusHandler, timeout);
    }

    public void sendStatus(BaseStatus status) {
        byte[] dataBytes = status.toBytes();
        if (dataBytes.length == 0) {
            throw new IllegalArgumentException("payload length is zero!");
        }

        mMHT.sendStatus(status);
    }

    public BluetoothDevice getDevice() {
        // Rebuilds a BluetoothDevice from the stored address on each call, and returns null when
        // Uart has no adapter.
        if (mUart.mBluetoothAdapter != null) {
            return mUart.mBluetoothAdapter.getRemoteDevice(mUart.mBluetoothDeviceAddress);
        } else {
            return null;
        }
    }

    protected void readCharacteristics(UUID service, UUID characteristic) {
        mUart.readCharacteristic(service, characteristic);
    }

    public void setDevMode(boolean isDevMode) {
        mModel.mDevMode = isDevMode;
    }

    public boolean isDevMode() {
        return mModel.mDevMode;
    }

    public void setProp(String key, String value) {
        // The three setProp overloads write to separate static maps in Configuration, so one key
        // can hold a string, an integer and a boolean at once, shared by the whole process.
        Configuration.mStringProps.put(key, value);
    }

    public void setProp(String key, Integer value) {
        Configuration.mIntProps.put(key, value);
    }

    public void setProp(String key, Boolean value) {
        Configuration.mBoolProps.put(key, value);
    }


}
