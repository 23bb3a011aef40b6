/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

public class BaseRequest extends ControlFrame {
    public enum Type {
        EVENT("REV"), FT_END("RFE"), SET_SPN("RSE"), GET_DEVICE_INFO("RDI"), GET_DEVICE_STATUS("RDS"), FT_START("RFS");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    public enum Key {
        SEQ, EVENT, DATE, TIME, LAT, LON, HEADING, GPS_LOCK, ODO, VELO, ENG_HOURS, RPM, LIVE_EVENT, OBD2, ENGINE_AGE,
        SPN_EVENT_NUM, SPN_EVENT_DEF, SPN_EVENT_DATA, FILE_TYPE, FILE_NAME, FILE_SIZE, fus;

        public String value() {
            return name();
        }
    }

    public BaseRequest(ControlFrame frame) {
        super(frame);
    }

    public BaseRequest(Type type) {
        super(type.value(), true);
    }

    public String getValue(Key key) {
        return value(key.value());
    }

    public boolean containsKey(Key key) {
        return getKV().containsKey(key.value());
    }
}
