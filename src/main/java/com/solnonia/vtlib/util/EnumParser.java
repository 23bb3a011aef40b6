/*
 * Parses an enum constant by exact name, returning a default instead of throwing.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

public class EnumParser {

    private static final String TAG = "com.solnonia.vtlib.util.q";

    public static <E extends Enum<E>> E valueOfOrDefault(Class<E> clazz, String value, E defaultIfError) {
        E result;
        try {
            // Enum.valueOf throws NullPointerException for a null name and
            // IllegalArgumentException for an unknown one; both are logged and replaced by the
            // default.
            result = Enum.valueOf(clazz, value);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "Error parsing enum from name '" + value + "' using supplied default: '" + defaultIfError + "'", e);
            result = defaultIfError;
        }
        return result;
    }

}
