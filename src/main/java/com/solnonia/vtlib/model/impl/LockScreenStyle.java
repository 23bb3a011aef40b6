package com.solnonia.vtlib.model.impl;

/**
 * What the screen shows while the vehicle moves: a warning, or the remaining-time clocks.
 */
public enum LockScreenStyle {
    WARNING("Warning"),
    CLOCKS("Clocks");

    private final String label;

    LockScreenStyle(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The labels in declaration order, for a spinner indexed like values().
     */
    public static String[] labels() {
        LockScreenStyle[] styles = values();
        String[] labels = new String[styles.length];
        for (int i = 0; i < styles.length; i++) {
            labels[i] = styles[i].label;
        }
        return labels;
    }
}
