/*
 * Holds the SDK's shared tracker state and the broadcast action names its events use.
 * TrackerService owns one instance that keeps the synced DeviceInfo, the sync flag and the
 * developer-mode flag. getTrackerEventsIntentFilter gathers twelve of the action strings into one
 * IntentFilter for broadcast receivers.
 */
package com.pt.sdk;

import android.content.IntentFilter;

import com.pt.ws.DeviceInfo;

/**
 * Tracker and its state overall container.
 * Logically tracker client's view of the tracker
 * is represented by this class. This class
 * is primarily used for internal representation
 * hence package scope access.
 */
public class TrackerModel {

    public static final String TAG = "PT";
    public static final String TAG_MSG = "PT.MSG";
    public static final String ACTION_GATT_CONNECTED = "com.pt.UART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.pt.UART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.pt.UART.EXTRA_DATA";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String ACTION_DATA_AVAILABLE = "com.pt.UART.ACTION_DATA_AVAILABLE";
    public static final String ACTION_UPGRADE_NOT_REQUIRED = "com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED";
    public static final String ACTION_UPLOAD_PROGRESS = "com.pt.FUP.ACTION_UPLOAD_PROGRESS";
    public static final String ACTION_UPLOAD_COMPLETED = "com.pt.FUP.ACTION_UPLOAD_COMPLETED";
    public static final String ACTION_UPLOAD_FAILED = "com.pt.FUP.ACTION_UPLOAD_FAILED";
    public static final String ACTION_DIAG_DUMP_COMPLETED = "com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED";
    public static final String ACTION_DIAG_DUMP_FAILED = "com.pt.FUP.ACTION_DIAG_DUMP_FAILED";
    public static final String DEVICE_SYNC_OK = "com.pt.UART.DEVICE_SYNC_OK";
    public static final String DEVICE_SYNC_FAILURE = "com.pt.UART.DEVICE_SYNC_FAIL";
    /**
     * Largest payload for one write. TrackerService declares its own private constant with the
     * same value for chunking control data, so changing this one does not change the write size.
     */
    public static final int BLE_NUS_MAX_DATA_LEN = 20;

    /**
     * Logically tracker is represented by device info
     */
    public DeviceInfo mDevInfo = null;
    /**
     * Boxed flag that TrackerService.isSynched reads only together with an open connection, so a
     * true left over from an earlier link does not report synched while disconnected.
     */
    public Boolean isSynched = false;
    protected boolean mDevMode = false;

    /**
     * Package-private, so code outside com.pt.sdk cannot create a model; TrackerService builds its
     * instance in a field initializer.
     */
    TrackerModel() {

    }

    /**
     * Return IntentFilter that captures all events of interest
     * pertaining to tracker for various broadcast receivers
     */
    protected static IntentFilter getTrackerEventsIntentFilter() {

        // A fresh filter is built on each call. EXTRA_DATA is an extra key rather than an action,
        // and ACTION_DATA_AVAILABLE is not added, so receivers registered with this filter do not
        // get data-available broadcasts.
        final IntentFilter pIntentFilter = new IntentFilter();

        pIntentFilter.addAction(TrackerModel.ACTION_GATT_CONNECTED);
        pIntentFilter.addAction(TrackerModel.ACTION_GATT_DISCONNECTED);
        pIntentFilter.addAction(TrackerModel.ACTION_GATT_SERVICES_DISCOVERED);
        pIntentFilter.addAction(TrackerModel.DEVICE_DOES_NOT_SUPPORT_UART);
        pIntentFilter.addAction(TrackerModel.ACTION_UPLOAD_PROGRESS);
        pIntentFilter.addAction(TrackerModel.ACTION_UPLOAD_FAILED);
        pIntentFilter.addAction(TrackerModel.ACTION_UPLOAD_COMPLETED);
        pIntentFilter.addAction(TrackerModel.ACTION_UPGRADE_NOT_REQUIRED);
        pIntentFilter.addAction(TrackerModel.DEVICE_SYNC_OK);
        pIntentFilter.addAction(TrackerModel.DEVICE_SYNC_FAILURE);
        pIntentFilter.addAction(TrackerModel.ACTION_DIAG_DUMP_COMPLETED);
        pIntentFilter.addAction(TrackerModel.ACTION_DIAG_DUMP_FAILED);

        return pIntentFilter;
    }
}
