/*
 * Holds a home terminal as a mutable bean of address, contact, time and location fields on top of
 * Model. Defaults stand in for unknowns: the start of day is midnight, the zone is UTC and both
 * coordinates are NaN. isDefault reports the main-office flag, so setMainOffice(true) is what
 * makes a terminal the default.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.ITerminal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * A home terminal. Coordinates are NaN while unknown. The main office is the default terminal.
 */
public final class Terminal extends Model implements ITerminal {
    private String city;
    private Country country;
    private boolean mainOffice;
    private String name;
    private String phoneNumber;
    private String postalCode;
    /**
     * Midnight until set, so a terminal with no configured start begins its day at 00:00.
     */
    private LocalTime startTimeOfDay = LocalTime.MIDNIGHT;
    private State state;
    private String street;
    private String terminalCode;
    /**
     * UTC until set; it is null only if setTimeZone is given null.
     */
    private DateTimeZone timeZone = DateTimeZone.UTC;
    /**
     * NaN compares unequal to everything, itself included, so test for a missing coordinate with
     * Double.isNaN rather than with ==.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private DateTime deletedAt;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public boolean isMainOffice() {
        return mainOffice;
    }

    public void setMainOffice(boolean mainOffice) {
        this.mainOffice = mainOffice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public LocalTime getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(LocalTime startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public DateTime getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(DateTime deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Same flag as isMainOffice; there is no separate default field.
     */
    public boolean isDefault() {
        return mainOffice;
    }
}
