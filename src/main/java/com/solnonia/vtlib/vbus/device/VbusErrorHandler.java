package com.solnonia.vtlib.vbus.device;

/**
 * Told by a reader that its link failed; the connection is reset and retried.
 */
public interface VbusErrorHandler {
    void resetConnection(String message, boolean showDialog);
}
