/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

public class BaseStatus extends ControlFrame {
    public enum Key {
        STATUS, PRODUCT, VIN, SERIAL, MAIN_VI, BLE_VI, SEQ, EVENT, DATE, TIME, LAT, LON, HEADING, GPS_LOCK, ODO, VELO,
        ENG_HOURS, RPM, LIVE_EVENT, OBD2, ENGINE_AGE, SPN_EVENT_NUM;

        public String value() {
            return name();
        }
    }

    public BaseStatus(ControlFrame frame) {
        super(frame);
    }

    protected BaseStatus(String type) {
        super(type, true);
    }

    public String getValue(Key key) {
        return value(key.value());
    }

    public boolean containsKey(Key key) {
        return getKV().containsKey(key.value());
    }

    /** The STATUS field as a number; a missing or unreadable one counts as -1. */
    public int getCode() {
        try {
            return Integer.parseInt(getValue(Key.STATUS));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
