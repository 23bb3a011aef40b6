/*
 * A read-only view of a stored calculation: two ids identify it, three timestamps give when each
 * reset was reached, and getViolations returns the violations.
 */
package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.IModel;

import java.util.SortedSet;

import org.joda.time.DateTime;

/**
 * The stored calculation result of one driver history record.
 */
public interface IDriverCalc extends IModel {

    long getDriverHistoryId();

    long getUserServerId();

    DateTime getBreakResetTimestamp();

    DateTime getCycleResetTimestamp();

    DateTime getShiftResetTimestamp();

    SortedSet<IDriverViolation> getViolations();
}
