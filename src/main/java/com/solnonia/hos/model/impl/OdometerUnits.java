/*
 * Pairs each odometer unit with a short label ("mi", "km") and a full name, both fixed per
 * constant.
 */
package com.solnonia.hos.model.impl;

/**
 * The units of measure for the odometer.
 */
public enum OdometerUnits {

    MILES      ("mi", "miles"),
    KILOMETERS ("km", "kilometers");

    private final String label;
    private final String fullName;

    OdometerUnits(String label, String fullName) {
        this.label = label;
        this.fullName = fullName;
    }

    public String getLabel() {
        return label;
    }

    public String getFullName() {
        return fullName;
    }
}
