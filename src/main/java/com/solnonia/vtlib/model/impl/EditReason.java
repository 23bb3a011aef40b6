package com.solnonia.vtlib.model.impl;

/**
 * A reason for editing a driver history record, as listed in an account property (JSON). Only
 * active reasons are offered.
 */
public final class EditReason {
    private String reason;
    private boolean active;

    public String getReason() {
        return reason;
    }

    public boolean isActive() {
        return active;
    }
}
