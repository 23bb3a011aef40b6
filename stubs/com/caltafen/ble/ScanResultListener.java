/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

import java.util.ArrayList;

public interface ScanResultListener {
    void onDeviceFound(String deviceName);

    void onDevicesFound(ArrayList<ScanDevice> devices);
}
