/*
 * Holds an immutable SPN event definition; a DefinitionBuilder collects and range-checks each
 * field with Guava's Preconditions, and build() copies the builder's values into a new instance.
 */
package com.pt.sdk;

import com.google.common.base.Preconditions;

/**
 * SPN Event Definition.
 * <p/>
 * This class represents an spn event definition request.
 *
 */
public class SPNEventDefinitionParam {

    /**
     * SPN Event Number (0-7)
     */
    public final Integer sen;

    /**
     * SPN (0-9999)
     */
    public final Integer spn;

    /**
     * Mode (0-3)
     */
    public final Integer mode;

    /**
     * Timer (0-3600)
     */
    public final Integer timer;

    /**
     * Value
     */
    public final Integer value;

    /**
     * PGN (0-65535)
     */
    public final Integer pgn;

    /**
     * Address (0-253255)
     */
    public final Integer address;

    /**
     * Start byte (1-8)
     */
    public final Integer start_byte;

    /**
     * Start bit (0-8)
     */
    public final Integer start_bit;

    /**
     * Length (1-64)
     */
    public final Integer length;

    /**
     * Private, so instances come only from DefinitionBuilder.build(); values are copied, so later
     * builder changes do not affect a built object.
     */
    private SPNEventDefinitionParam(DefinitionBuilder builder) {
        this.sen = builder.sen;
        this.spn = builder.spn;
        this.mode = builder.mode;
        this.timer = builder.timer;
        this.value = builder.value;
        this.pgn = builder.pgn;
        this.address = builder.address;
        this.start_byte = builder.start_byte;
        this.start_bit = builder.start_bit;
        this.length = builder.length;
    }

    /**
     * Every field starts at 0, including start_byte and length, whose setters reject 0; a field
     * that is never set is built as 0.
     */
    public static class DefinitionBuilder {
        Integer sen = 0;
        Integer spn = 0;
        Integer mode = 0;
        Integer timer = 0;
        Integer value = 0;
        Integer pgn = 0;
        Integer address = 0;
        Integer start_byte = 0;
        Integer start_bit = 0;
        Integer length = 0;

        /**
         * The SPN event number is the only required field; a value outside 0-7 throws
         * IllegalArgumentException, and a null Integer throws NullPointerException when it is
         * unboxed for the check.
         */
        public DefinitionBuilder(Integer sen){
            Preconditions.checkArgument(sen >= 0 && sen < 8, "Allowed value 0-7");
            this.sen = sen;
        }

        public DefinitionBuilder setSpn(Integer spn) {
            Preconditions.checkArgument(spn >= 0 && spn < 10000, "Allowed value 0-9999");
            this.spn = spn;
            return this;
        }

        public DefinitionBuilder setMode(Integer mode) {
            Preconditions.checkArgument(mode >= 0 && mode < 4, "Allowed value 0-3");
            this.mode = mode;
            return this;
        }

        public DefinitionBuilder setTimer(Integer timer) {
            // Upper bound is inclusive at 3600: 3600 passes, 3601 throws.
            Preconditions.checkArgument(timer >= 0 && timer < 3601, "Allowed value 0-3600");
            this.timer = timer;
            return this;
        }

        public DefinitionBuilder setValue(Integer value) {
            // Only negative values are rejected, so any non-negative int up to 2147483647 is
            // accepted.
            Preconditions.checkArgument(value >= 0, "Allowed value 0-0xFFFFFFFF");
            this.value = value;
            return this;
        }

        public DefinitionBuilder setPgn(Integer pgn) {
            Preconditions.checkArgument(pgn >= 0 && pgn < 65536, "Allowed value 0-65535");
            this.pgn = pgn;
            return this;
        }

        public DefinitionBuilder setAddress(Integer address) {
            // Accepts 0 through 253255 inclusive; 253256 throws.
            Preconditions.checkArgument(address >= 0 && address < 253256, "Allowed value 0-253255");
            this.address = address;
            return this;
        }

        public DefinitionBuilder setStartByte(Integer start_byte) {
            Preconditions.checkArgument(start_byte >= 1 && start_byte < 9, "Allowed value 1-8");
            this.start_byte = start_byte;
            return this;
        }

        public DefinitionBuilder setStartBit(Integer start_bit) {
            // Accepts 0 through 8 inclusive, while start byte accepts 1 through 8.
            Preconditions.checkArgument(start_bit >= 0 && start_bit < 9, "Allowed value 0-8");
            this.start_bit = start_bit;
            return this;
        }

        public DefinitionBuilder setLength(Integer length) {
            Preconditions.checkArgument(length >= 1 && length < 65, "Allowed value 1-64");
            this.length = length;
            return this;
        }

        /**
         * Performs no further checks, and the builder may be modified and built again.
         */
        public SPNEventDefinitionParam build() {
            return new SPNEventDefinitionParam(this);
        }
    }
}
