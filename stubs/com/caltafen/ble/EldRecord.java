/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

/** The last record of one type read from the device. */
public class EldRecord {
    private String firmwareVersion = "";

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
