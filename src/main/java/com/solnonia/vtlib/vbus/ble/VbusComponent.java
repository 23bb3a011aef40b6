package com.solnonia.vtlib.vbus.ble;

/**
 * A data reader run by a device connection: started when the link is up, stopped on reset.
 */
public interface VbusComponent {
    default void start() {
        registerHandlers();
    }

    default void stop() {
        release();
    }

    default void release() {
    }

    default void registerHandlers() {
    }
}
