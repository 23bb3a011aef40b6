package com.solnonia.hos.model.impl;

/**
 * The source of an odometer value.
 */
public enum OdometerSource {
    /**
     * The odometer value is received from the ECU
     */
    ECU,

    /**
     * The odometer value is entered by a user
     */
    Manual,

    /**
     * The odometer value is derived from GPS.
     */
    GPS,
}
