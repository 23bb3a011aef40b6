/*
 * Passes the string to the VIN check and returns its result.
 */
package com.solnonia.vtlib.util;

public final class StringUtilsKt {
    public static final boolean isValidString(String value) {
        return VinValidator.INSTANCE.isValidVin(value);
    }
}
