/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

public interface ConnectionListener {
    void onConnectionStateChanged(int newState);
}
