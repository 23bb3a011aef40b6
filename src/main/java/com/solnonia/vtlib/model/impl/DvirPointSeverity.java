package com.solnonia.vtlib.model.impl;

/**
 * How serious a defect found at an inspection point is.
 */
public enum DvirPointSeverity {
    LOW,
    MEDIUM,
    HIGH
}
