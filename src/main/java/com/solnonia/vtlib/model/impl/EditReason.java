package com.solnonia.vtlib.model.impl;

/**
 * A reason for editing a driver history record, as listed in an account property (JSON).
 */
public final class EditReason {
    private String reason;

    public String getReason() {
        return reason;
    }
}
