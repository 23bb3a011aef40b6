/*
 * Cargo kind a daily log records: property or passengers.
 */
package com.solnonia.hos.model.impl;

public enum Cargo {

    PROPERTY,

    PASSENGER;

}
