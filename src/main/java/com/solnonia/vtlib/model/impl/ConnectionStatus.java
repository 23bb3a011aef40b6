package com.solnonia.vtlib.model.impl;

/**
 * The steps of the link to the vehicle bus device, in the order they are reached.
 */
public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    DEVICE_FOUND,
    CONNECTED,
    GPS_ACQUIRED,
    DATA_RECEIVED;

    public boolean isConnecting() {
        return this == CONNECTING || this == DEVICE_FOUND;
    }

    public boolean isDeviceFound() {
        return compareTo(DEVICE_FOUND) >= 0;
    }

    public boolean isConnected() {
        return compareTo(CONNECTED) >= 0;
    }

    public boolean isGpsAcquired() {
        return compareTo(GPS_ACQUIRED) >= 0;
    }
}
