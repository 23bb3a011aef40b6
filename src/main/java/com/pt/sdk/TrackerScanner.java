package com.pt.sdk;

import android.os.ParcelUuid;
import android.util.Log;

import b.a.a.a.a.a.a_2;
import b.a.a.a.a.a.h;
import b.a.a.a.a.a.i;
import b.a.a.a.a.a.k;
import b.a.a.a.a.a.l;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tracker scanner class that simplifies scanning for nearby BLE trackers.
 *
 */

public class TrackerScanner {

    public static final String TAG = "PT";

    private ScanResultListener mListener;

    /**
     * One list is reused for every batch. The listener gets this same object, and it is cleared
     * right after the callback returns, so a listener that needs the trackers later must copy
     * them.
     */
    private List<Tracker> mTrackers = new ArrayList<>();

    public TrackerScanner(ScanResultListener listener) {
        mListener = listener;
    }

    /**
     * The timeout is passed as the report delay, so trackers arrive in batches through
     * onBatchScanResults. Nothing here ends the scan; stop() must be called.
     */
    public void start(long timeout) {
        Log.d(TAG, "Scan Started ...");

        a_2 bluetoothLeScanner = a_2.a();

        l settings = new l.a_2()
                // Low latency scan mode
                .a(2)
                // Set report delay timestamp, '0' to not set
                .a(timeout)
                // Set over legacy advertisement, 'false' to set extended advertisement
                .b(false)
                // Set use hardware batching, 'false' to disable hardware batching
                .a(false)
                .a();

        List<i> filters = new ArrayList<i>();
        // Only devices advertising the UART RX service UUID are reported.
        ParcelUuid uartUuid = ParcelUuid.fromString(Uart.RX_SERVICE_UUID.toString());
        i f = new i.a_2().a(uartUuid).a();
        filters.add(f);
        bluetoothLeScanner.a(filters, settings, scanCallback);
    }

    public void stop() {
        a_2 bluetoothLeScanner = a_2.a();
        // Passes the same scanCallback instance that start() registered.
        bluetoothLeScanner.a(scanCallback);
        Log.d(TAG, "Scan stopped.");

    }

    public interface ScanResultListener {

        public void onScanCompleted(List<Tracker> trackers);
    }

    // Device scan callback.
    private h scanCallback = new h() {

        @Override
        public void onScanResult(int callbackType, k result) {
            // Single results are only logged. Trackers are collected only from batch results.
            Log.w(TAG, "onScanResult: Result" + result.a().getAddress());
        }

        @Override
        public void onBatchScanResults(List<k> results) {

            Log.d(TAG, "onBatchScanResults " + results.size());
            for (k result : results) {
                Log.d(TAG, "onBatchScanResults: Result " + result.a().getAddress());
                mTrackers.add(new Tracker(result.a(), result.c()));
            }

            if (mListener != null) {
                mListener.onScanCompleted(mTrackers);
            }

            mTrackers.clear();
        }

        @Override
        public void onScanFailed(int errorCode) {

            Log.e(TAG, "onScanFailed: " + errorCode);
        }

    };

}
