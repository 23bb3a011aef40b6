/*
 * The connection path runs connect, findUsbAccessory, requestAccessoryPermission,
 * retryEstablishConnection and then setDataReader. When permission is missing, the system's
 * permission broadcast picks the chain up again in usbReceiver. usbManager and usbAccessory are
 * set during connect and read by the later steps, so retryEstablishConnection relies on an earlier
 * connect having found an accessory.
 */
package com.solnonia.vtlib.vbus.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import com.solnonia.vtlib.vbus.ble.VbusComponent;

/**
 * Opens the first USB accessory the system lists and hands its file descriptor to a reader built
 * by the subclass. Power connect and disconnect broadcasts drive reconnects until dispose()
 * unregisters the receiver.
 */
public abstract class UsbAccessoryDeviceManager extends AbstractVbusDeviceManager {

    private UsbManager usbManager;
    private UsbAccessory usbAccessory;

    private final String logTag = UsbAccessoryDeviceManager.class.getSimpleName();

    /**
     * Doubles as the custom action of the permission broadcast. Field initializers run after the
     * super constructor, so getAppContext is already set here.
     */
    private final String packageName = getAppContext().getPackageName();
    private final PendingIntent permissionIntent = PendingIntent.getBroadcast(getAppContext(), 0,
            new Intent(packageName), 0);

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The permission result arrives under the package-name action; a denial does nothing
            // and leaves the status CONNECTING.
            if (packageName.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    retryEstablishConnection();
            }
            if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
                // Losing power triggers a reset with the failure dialog, which stops the reader
                // and schedules connect 2 seconds later.
                resetConnection("Usb Device Disconnected", true);
            }
            if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                // Skipped when already connected. Otherwise it blocks the thread delivering the
                // broadcast for 3 seconds, then calls connect directly rather than through the
                // worker handler.
                if (ConnectionStatus.CONNECTED != getConnectionStatus()) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.e(
                                logTag,
                                "Sleep Interrupted"
                        );
                    }

                    connect();
                }
            }
        }
    };

    public UsbAccessoryDeviceManager(VbusVehicle selectedVehicle, IUserSession userSession,
                                     Handler workerHandler,
                                     DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper,
                                     EldMalfunctionProvider eldMalfunctionDbHelper,
                                     VtDevicePreferences devicePrefs,
                                     ReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);

        IntentFilter filter = new IntentFilter(packageName);
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        // Registered for the manager's lifetime; dispose unregisters it.
        getAppContext().registerReceiver(usbReceiver, filter);
    }

    /**
     * Also stores usbManager as a side effect. Only the first listed accessory is used; it returns
     * null when there is no USB service or no accessories.
     */
    private UsbAccessory findUsbAccessory() {
        usbManager = (UsbManager) getAppContext().getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories;
        if (usbManager != null) {
            accessories = usbManager.getAccessoryList();
            if (accessories != null && accessories.length != 0) {
                return accessories[0];
            }
        }
        AppLogger.INSTANCE.log( logTag, "Failed to find USB Accessory", null);
        return null;
    }

    @Override
    protected void connect() {
        if (getDevicePrefs().isDebugMode())
            AppLogger.INSTANCE.log( logTag, "connect", null);
        // super runs first so the status moves to CONNECTING and the listener is notified before
        // the accessory search.
        super.connect();

        usbAccessory = findUsbAccessory();
        // With no accessory found, nothing more is scheduled here; a later power event or reset
        // drives the next attempt.
        if (usbAccessory != null)
            requestAccessoryPermission(usbAccessory);
    }

    private void requestAccessoryPermission(UsbAccessory accessory) {
        // If permission is already held, the accessory opens at once; otherwise the answer comes
        // back through usbReceiver.
        if (usbManager != null) {
            if (!usbManager.hasPermission(accessory))
                usbManager.requestPermission(accessory, permissionIntent);
            else
                retryEstablishConnection();
        }
    }

    private void retryEstablishConnection() {
        ParcelFileDescriptor fileDescriptor = null;
        // Opens the accessory found by the latest connect; openAccessory returns null on failure,
        // which leads to the toast branch.
        if (usbManager != null)
            fileDescriptor = usbManager.openAccessory(usbAccessory);

        if (fileDescriptor != null) {
            setDataReader(createDataReader(fileDescriptor));
        } else {
            Toast.makeText(getAppContext(), "Error establishing USB connection. Check your connection.", Toast.LENGTH_LONG).show();
            AppLogger.INSTANCE.log( logTag, "Failed to establish USB connection", null);
        }
    }

    /**
     * Subclasses wrap the opened descriptor in a reader, which setDataReader then starts.
     */
    protected abstract VbusComponent createDataReader(ParcelFileDescriptor fileDescriptor);

    @Override
    public void dispose() {
        // Unregistering before super.dispose keeps broadcasts from starting a connect mid-dispose;
        // a second dispose throws IllegalArgumentException, which is logged and ignored.
        try {
            getAppContext().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(
                    logTag,
                    "No broadcast receiver registered"
            );
        }

        super.dispose();
    }
}
