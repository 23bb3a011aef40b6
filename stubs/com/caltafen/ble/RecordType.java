/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

public enum RecordType {
    ELD_DATA_RECORD, ELD_FUEL_RECORD, ELD_BUFFER_RECORD, ELD_CACHED_RECORD, UNKNOWN
}
