package com.solnonia.hos.model;

import java.util.SortedSet;

import org.joda.time.DateTime;

/**
 * Results of the hours-of-service calculation stored on one history record: the reset times the
 * record's rest reached (break, cycle and shift), and the violations and warnings found on it.
 */
public interface ICalc {

    /** Time the cycle reset (restart) was reached, or null. */
    DateTime getDayResetTime();

    /** Time the 30-minute break was reached, or null. */
    DateTime getWeekResetTime();

    /** Time the shift reset was reached, or null. */
    DateTime getWeekOnDutyTime();

    /** Remote id of the history record. */
    long getRemoteId();

    /** Server id of the driver. */
    long getDriverRefId();

    SortedSet<IDriverViolation> getViolations();

    SortedSet<IDriverWarning> getWarnings();

    ICalc copy();
}
