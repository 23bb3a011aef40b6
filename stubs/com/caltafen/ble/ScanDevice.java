/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

import android.bluetooth.BluetoothDevice;

/** A device found by a scan; devices sort by signal strength. */
public class ScanDevice implements Comparable<ScanDevice> {
    public final String mac;
    public final int rssi;
    public final BluetoothDevice device;

    public ScanDevice(String mac, int rssi, BluetoothDevice device) {
        this.mac = mac;
        this.rssi = rssi;
        this.device = device;
    }

    @Override
    public int compareTo(ScanDevice other) {
        return Integer.compare(rssi, other.rssi);
    }
}
