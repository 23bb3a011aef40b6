/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

public enum EventParam {
    EV_PERIODIC, EV_POWER_ON, EV_POWER_OFF, EV_ENGINE_ON, EV_ENGINE_OFF, EV_BLE_ON;

    /** The event named by the frame's EVENT field, or null for an unknown one. */
    public static EventParam fromString(String value) {
        for (EventParam e : values()) {
            if (e.name().equals(value)) return e;
        }
        return null;
    }
}
