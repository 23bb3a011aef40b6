/*
 * Holds one check-in record: the check-in and check-out times, the user's e-mail, a note and the
 * id of the work order it belongs to. checkInTime and checkOutTime are second names for the same
 * two fields, so a value set through either name is read through both.
 */
package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

/**
 * One check-in at a work order; open while checkOut holds the epoch. checkInTime/checkOutTime are
 * the same fields as checkIn/checkOut.
 */
public final class WorkOrderCheckInOut extends Model {
    /**
     * Holds the epoch until set, never null, so a reader can compare millis without checking for
     * null.
     */
    private DateTime checkIn = new DateTime(0L);
    private DateTime checkOut = new DateTime(0L);
    private String userEmail;
    /**
     * 0 until set, since a long field cannot be null.
     */
    private long workOrderId;
    private String note;

    public DateTime getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(DateTime checkIn) {
        this.checkIn = checkIn;
    }

    public DateTime getCheckInTime() {
        return checkIn;
    }

    public void setCheckInTime(DateTime checkInTime) {
        this.checkIn = checkInTime;
    }

    public DateTime getCheckOut() {
        return checkOut;
    }

    public void setCheckOut(DateTime checkOut) {
        this.checkOut = checkOut;
    }

    public DateTime getCheckOutTime() {
        return checkOut;
    }

    public void setCheckOutTime(DateTime checkOutTime) {
        this.checkOut = checkOutTime;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
