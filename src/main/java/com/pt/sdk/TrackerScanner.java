/*
 * Scans for nearby BLE devices that advertise the UART RX service and reports them in batches.
 * start registers a shared callback with a report delay, and the scanner delivers the collected
 * results to onBatchScanResults. That method wraps each result as a Tracker with its RSSI, hands
 * the list to the listener and empties it; stop unregisters the same callback.
 */
package com.pt.sdk;

import android.os.ParcelUuid;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tracker scanner class that simplifies scanning for nearby BLE trackers.
 *
 */

public class TrackerScanner {

    public static final String TAG = "PT";

    private ScanResultListener mListener;

    private List<Tracker> mTrackers = new ArrayList<>();

    public TrackerScanner(ScanResultListener listener) {
        mListener = listener;
    }

    public void start(long timeout) {
        Log.d(TAG, "Scan Started ...");

        BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();

        // The timeout becomes the report delay, so a nonzero value makes the scanner deliver
        // batches every timeout milliseconds and keep scanning until stop is called. With 0,
        // results arrive through onScanResult, which only logs, so the listener is never called.
        ScanSettings settings = new ScanSettings.Builder()
                // Low latency scan mode
                .setScanMode(2)
                // Set report delay timestamp, '0' to not set
                .setReportDelay(timeout)
                // Set over legacy advertisement, 'false' to set extended advertisement
                .setLegacy(false)
                // Set use hardware batching, 'false' to disable hardware batching
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // ScanFilter takes a ParcelUuid, so the UUID is converted through its string form; only
        // advertisers of this service are reported.
        ParcelUuid uartUuid = ParcelUuid.fromString(Uart.RX_SERVICE_UUID.toString());
        ScanFilter f = new ScanFilter.Builder().setServiceUuid(uartUuid).build();
        filters.add(f);
        bluetoothLeScanner.startScan(filters, settings, scanCallback);
    }

    public void stop() {
        BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
        // stopScan matches by callback instance, which is why start and stop share the
        // scanCallback field.
        bluetoothLeScanner.stopScan(scanCallback);
        Log.d(TAG, "Scan stopped.");

    }

    public interface ScanResultListener {

        public void onScanCompleted(List<Tracker> trackers);
    }

    // Device scan callback.
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.w(TAG, "onScanResult: Result" + result.getDevice().getAddress());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            Log.d(TAG, "onBatchScanResults " + results.size());
            for (ScanResult result : results) {
                Log.d(TAG, "onBatchScanResults: Result " + result.getDevice().getAddress());
                mTrackers.add(new Tracker(result.getDevice(), result.getRssi()));
            }

            if (mListener != null) {
                mListener.onScanCompleted(mTrackers);
            }

            // The same list object is cleared right after the listener returns, so a listener that
            // keeps the trackers must copy them first.
            mTrackers.clear();
        }

        @Override
        public void onScanFailed(int errorCode) {

            // Failures are only logged and the listener gets no call, so a failed scan produces no
            // onScanCompleted.
            Log.e(TAG, "onScanFailed: " + errorCode);
        }

    };

}
