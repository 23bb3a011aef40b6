package com.solnonia.fmcsa.export;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The check values of the ELD output file: character values, line (8-bit) and file (16-bit) checks. */
public class ReportChecksumTest {
    private final ReportChecksum checksum = new ReportChecksum();

    @Test
    public void charactersCountTheirAsciiValueLess48AndOthersZero() {
        // '0'..'9' -> 0..9, 'A' -> 17, 'a' -> 49, punctuation -> 0
        assertEquals(1 + 2 + 17 + 18 + 49, checksum.checksumString("12AB-a"));
    }

    @Test
    public void lineCheckRotatesTheLowByteThreeLeftAndXors96() {
        assertEquals(0x06, checksum.checksumByte(0x12));
        assertEquals(0x06, checksum.checksumByte(0x312));
    }

    @Test
    public void fileCheckRotatesEachByteAndXors969C() {
        assertEquals(0x063D, checksum.checksumShort(0x1234));
    }
}
