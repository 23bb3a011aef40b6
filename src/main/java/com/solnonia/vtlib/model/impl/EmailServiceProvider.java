package com.solnonia.vtlib.model.impl;

/**
 * Who sends log and DVIR e-mails: the backend server, or the device's own mail app.
 */
public enum EmailServiceProvider {
    SERVER,
    DEVICE
}
