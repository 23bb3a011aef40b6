package com.solnonia.vtlib.model.impl;

/**
 * Who sends log and DVIR e-mails: the backend server, or the device's own mail app. The settings
 * screen lists the values by toString, so each shows its label; account properties are read by
 * name.
 */
public enum EmailServiceProvider {
    SERVER("Server"),
    DEVICE("This device");

    private final String label;

    EmailServiceProvider(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
