package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.ICalc;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.vtlib.model.IDriverCalc;

import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * A calculation result as stored in driver_calc, taken from a Calc (see Calc.Builder for which
 * Calc value is which column). The violations are kept as their own JSON column and are not part
 * of this model's JSON.
 */
public final class DriverCalc extends Model implements IDriverCalc {
    private long driverHistoryId;
    private long userServerId;
    private DateTime breakResetTimestamp;
    private DateTime cycleResetTimestamp;
    private DateTime shiftResetTimestamp;
    private transient SortedSet<IDriverViolation> violations = new TreeSet<>();

    public DriverCalc() {
    }

    public DriverCalc(ICalc calc) {
        driverHistoryId = calc.getRemoteId();
        userServerId = calc.getDriverRefId();
        cycleResetTimestamp = calc.getDayResetTime();
        shiftResetTimestamp = calc.getWeekOnDutyTime();
        breakResetTimestamp = calc.getWeekResetTime();
        violations = calc.getViolations();
    }

    /** The calc of the driver history with the given id, whatever id the calc itself holds yet. */
    public DriverCalc(ICalc calc, long driverHistoryId) {
        this(calc);
        this.driverHistoryId = driverHistoryId;
    }

    @Override
    public long getDriverHistoryId() {
        return driverHistoryId;
    }

    @Override
    public long getUserServerId() {
        return userServerId;
    }

    @Override
    public DateTime getBreakResetTimestamp() {
        return breakResetTimestamp;
    }

    @Override
    public DateTime getCycleResetTimestamp() {
        return cycleResetTimestamp;
    }

    @Override
    public DateTime getShiftResetTimestamp() {
        return shiftResetTimestamp;
    }

    @Override
    public SortedSet<IDriverViolation> getViolations() {
        return violations;
    }
}
