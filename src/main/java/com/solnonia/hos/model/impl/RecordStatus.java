/*
 * Each status carries a numeric code from 1 to 4 and a short label: A, IC, ICR or ICJ. These
 * labels differ from name(), as IC for InactiveChanged.
 */
package com.solnonia.hos.model.impl;

/**
 * An enumeration of possible object record activity status types
 */
public enum RecordStatus {
    Active (1, "A"),
    InactiveChanged (2, "IC"),
    InactiveChangeRequested (3, "ICR"),
    InactiveChangeRejected (4, "ICJ");

    private final int code;
    private final String label;

    RecordStatus(int code, String label) {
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
