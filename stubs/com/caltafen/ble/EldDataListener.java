/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

public interface EldDataListener {
    void onDataReceived(EldRecord record, RecordType type);
}
