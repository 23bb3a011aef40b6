package com.solnonia.vtlib.model.impl;

/**
 * The vehicle condition a DVIR is certified with (JSON "equipmentCondition").
 */
public enum DvirCondition {
    SATISFACTORY("Satisfactory"),
    UNSATISFACTORY("Unsatisfactory"),
    DEFECTS_CORRECTED("Defects Corrected"),
    NO_DEFECT_FOUND("No Defect Found");

    private final String label;

    DvirCondition(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
