/*
 * Lists where GPS positions can come from, each with a display label.
 */
package com.solnonia.hos.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum GpsSource {
    MOBILE_DEVICE("Mobile Device (Smartphone/Tablet)"),
    VBUS_DEVICE("Vbus Device"),
    EITHER_DEVICE("Either Device");

    private final String label;

    GpsSource(String label) {
        this.label = label;
    }

    /**
     * Throws NullPointerException when given null.
     */
    public static String labelOf(GpsSource ofGpsSource) {
        return ofGpsSource.label;
    }

    public static final class Companion {
        private Companion() { }

        /**
         * Builds a new list on each call, in declaration order: "Mobile Device
         * (Smartphone/Tablet)", "Vbus Device", "Either Device".
         */
        public final List<String> getLabels() {
            List destination = new ArrayList();

            for (GpsSource item : GpsSource.values()) {
                destination.add(GpsSource.labelOf(item));
            }

            return (List)destination;
        }
    }

    public static final Companion Companion = new Companion();
}
