/*
 * Lists three DVIR area kinds, each paired with a lowercase string code.
 */
package com.solnonia.vtlib.model.impl;

public enum DvirAreaType {
    TRUCK("truck"),
    TRAILER("trailer"),
    DOLLY("dolly");

    private final String type;

    private DvirAreaType(String type) {
        this.type = type;
    }
}
