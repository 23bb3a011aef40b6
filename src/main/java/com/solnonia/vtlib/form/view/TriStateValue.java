/*
 * Lists the four inspection states, each with a stored label, and maps a label back to its state
 * ignoring case.
 */
package com.solnonia.vtlib.form.view;

import kotlin.text.StringsKt;

public enum TriStateValue {
    NEUTRAL(""),
    NA("n/a"),
    PASSED("true"),
    DEFECTIVE("false");

    private final String label;

    public final String getLabel() {
        return this.label;
    }

    private TriStateValue(String value) {
        this.label = value;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Compares labels without regard to case, so "TRUE" gives PASSED and "" gives NEUTRAL; any
         * label that matches no state throws IllegalArgumentException.
         */
        public final TriStateValue fromLabel(String value) {
            TriStateValue[] values = TriStateValue.values();
            int index = 0;

            for (int count = values.length; index < count; ++index) {
                TriStateValue item = values[index];
                if (StringsKt.equals(item.getLabel(), value, true)) {
                    return item;
                }
            }

            throw new IllegalArgumentException(value + " is not a valid value for TriStateValue.");
        }
    }

    public static final Companion Companion = new Companion();

    public static TriStateValue fromLabel(String value) {
        return Companion.fromLabel(value);
    }
}
