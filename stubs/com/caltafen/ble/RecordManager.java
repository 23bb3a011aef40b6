/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

/** Holds the last record of each type. */
public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();
    private final EldRecord dataRecord = new EldRecord();
    private final EldRecord fuelRecord = new EldRecord();
    private final EldRecord bufferRecord = new EldRecord();
    private final EldRecord cachedRecord = new EldRecord();

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public EldRecord getDataRecord() {
        return dataRecord;
    }

    public EldRecord getFuelRecord() {
        return fuelRecord;
    }

    public EldRecord getBufferRecord() {
        return bufferRecord;
    }

    public EldRecord getCachedRecord() {
        return cachedRecord;
    }
}
