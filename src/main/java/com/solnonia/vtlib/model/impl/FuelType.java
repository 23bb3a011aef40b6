package com.solnonia.vtlib.model.impl;

/**
 * The fuel named on a fuel receipt.
 */
public enum FuelType {
    GASOLINE("Gasoline"),
    DIESEL("Diesel"),
    OTHER("Other");

    private final String displayName;

    FuelType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
