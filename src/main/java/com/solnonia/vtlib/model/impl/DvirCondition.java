package com.solnonia.vtlib.model.impl;

/**
 * The vehicle condition a DVIR is certified with (JSON "equipmentCondition").
 */
public enum DvirCondition {
    SATISFACTORY,
    UNSATISFACTORY,
    DEFECTS_CORRECTED,
    NO_DEFECT_FOUND
}
