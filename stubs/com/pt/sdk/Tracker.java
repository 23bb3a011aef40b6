/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;

/** A tracker found by a scan. */
public class Tracker {
    public final BluetoothDevice mDevice;
    public final int mRssi;

    public Tracker(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }
}
