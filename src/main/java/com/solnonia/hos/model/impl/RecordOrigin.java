/*
 * Each origin carries a numeric code from 1 to 4 and a label. For FromUnidentifiedDriver the label
 * is "Unidentified", so it differs from name().
 */
package com.solnonia.hos.model.impl;

/**
 * An enumeration of possible object record origin types
 */
public enum RecordOrigin {
    Auto(1, "Auto"),
    Driver(2, "Driver"),
    EditRequest(3, "EditRequest"),
    FromUnidentifiedDriver(4, "Unidentified");

    private final int code;
    private final String label;

    RecordOrigin(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
