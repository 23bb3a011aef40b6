package com.solnonia.vtlib.model.impl;

/**
 * The type a user preference's string value is read as.
 */
public enum PrefType {
    STRING_PREF,
    BOOL_PREF,
    INT_PREF,
    LONG_PREF
}
