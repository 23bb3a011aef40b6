/*
 * Names the two recording rules a device can run under, each with a display label that quotes its
 * regulation section.
 */
package com.solnonia.hos.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum RegulationMode {

    ELD("ELD - Regulation 395.20"),
    AOBRD("AOBRD - Regulation 395.15");

    private final String label;

    RegulationMode(String label) {
        this.label = label;
    }

    public static String labelOf(RegulationMode ofRegulationMode) {
        return ofRegulationMode.label;
    }

    public static final class Companion {
        private Companion() { }

        /**
         * Builds a new list on each call, in declaration order, so the ELD label comes first and
         * the AOBRD label second.
         */
        public final List<String> getLabels() {
            List destination = new ArrayList();

            for (RegulationMode item : RegulationMode.values()) {
                destination.add(RegulationMode.labelOf(item));
            }

            return (List)destination;
        }
    }

    public static final Companion Companion = new Companion();
}
