/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

public class TrackerAlreadyConnectedException extends Exception {
    public TrackerAlreadyConnectedException(android.bluetooth.BluetoothDevice device) {
        super("Already connected to " + device);
    }
}
