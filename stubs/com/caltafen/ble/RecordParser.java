/* Stands in for the IOSiX ELD SDK's record parser (not served). Nothing in the code tells the
 * record grammar, so no line is recognized as a record. */
package com.caltafen.ble;

public final class RecordParser {
    private RecordParser() {
    }

    public static RecordType parse(String line) {
        return RecordType.UNKNOWN;
    }
}
