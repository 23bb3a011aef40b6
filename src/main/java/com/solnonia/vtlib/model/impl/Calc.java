package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.ICalc;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.IDriverWarning;

import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * Immutable calculation result of one history record. Built through Calc.Builder; unset reset
 * times stay null and unset sets stay empty. As stored in driver_calc: remoteId is
 * driver_history_id, driverRefId the user id, weekResetTime break_reset_timestamp (the 30-minute
 * break reached), dayResetTime cycle_reset_timestamp (the cycle restart reached) and
 * weekOnDutyTime shift_reset_timestamp (the shift reset reached).
 */
public final class Calc implements ICalc {
    private final long remoteId;
    private final long driverRefId;
    private final DateTime weekResetTime;
    private final DateTime dayResetTime;
    private final DateTime weekOnDutyTime;
    private final SortedSet<IDriverViolation> violations;
    private final SortedSet<IDriverWarning> warnings;

    private Calc(Builder b) {
        remoteId = b.remoteId;
        driverRefId = b.driverRefId;
        weekResetTime = b.weekResetTime;
        dayResetTime = b.dayResetTime;
        weekOnDutyTime = b.weekOnDutyTime;
        violations = b.violations;
        warnings = b.warnings;
    }

    @Override
    public long getRemoteId() {
        return remoteId;
    }

    @Override
    public long getDriverRefId() {
        return driverRefId;
    }

    @Override
    public DateTime getWeekResetTime() {
        return weekResetTime;
    }

    @Override
    public DateTime getDayResetTime() {
        return dayResetTime;
    }

    @Override
    public DateTime getWeekOnDutyTime() {
        return weekOnDutyTime;
    }

    @Override
    public SortedSet<IDriverViolation> getViolations() {
        return violations;
    }

    @Override
    public SortedSet<IDriverWarning> getWarnings() {
        return warnings;
    }

    @Override
    public ICalc copy() {
        return new Builder().remoteId(remoteId).driverRefId(driverRefId).weekResetTime(weekResetTime)
                .dayResetTime(dayResetTime).weekOnDutyTime(weekOnDutyTime)
                .violations(violations).warnings(warnings).build();
    }

    @Override
    public String toString() {
        return "Calc(remoteId=" + remoteId + ", weekResetTime=" + weekResetTime + ", dayResetTime=" + dayResetTime
                + ", weekOnDutyTime=" + weekOnDutyTime + ", violations=" + violations + ", warnings=" + warnings + ")";
    }

    public static final class Builder {
        private long remoteId;
        private long driverRefId;
        private DateTime weekResetTime;
        private DateTime dayResetTime;
        private DateTime weekOnDutyTime;
        private SortedSet<IDriverViolation> violations = new TreeSet<>();
        private SortedSet<IDriverWarning> warnings = new TreeSet<>();

        public Builder remoteId(long v) {
            remoteId = v;
            return this;
        }

        public Builder driverRefId(long v) {
            driverRefId = v;
            return this;
        }

        public Builder weekResetTime(DateTime v) {
            weekResetTime = v;
            return this;
        }

        public Builder dayResetTime(DateTime v) {
            dayResetTime = v;
            return this;
        }

        public Builder weekOnDutyTime(DateTime v) {
            weekOnDutyTime = v;
            return this;
        }

        /** The set is copied; null gives an empty set. */
        public Builder violations(SortedSet<IDriverViolation> v) {
            violations = v == null ? new TreeSet<>() : new TreeSet<>(v);
            return this;
        }

        /** The set is copied; null gives an empty set. */
        public Builder warnings(SortedSet<IDriverWarning> v) {
            warnings = v == null ? new TreeSet<>() : new TreeSet<>(v);
            return this;
        }

        // The names the driver_calc table reads back with: the history id is remoteId, the user
        // driverRefId, the cycle reset dayResetTime, the shift reset weekOnDutyTime and the break
        // reset weekResetTime, as the class comment says.
        public Builder setDriverHistoryId(long v) {
            return remoteId(v);
        }

        public Builder setUserServerId(long v) {
            return driverRefId(v);
        }

        public Builder setCycleResetTimestamp(DateTime v) {
            return dayResetTime(v);
        }

        public Builder setShiftResetTimestamp(DateTime v) {
            return weekOnDutyTime(v);
        }

        public Builder setBreakResetTimestamp(DateTime v) {
            return weekResetTime(v);
        }

        public Builder setViolations(SortedSet<IDriverViolation> v) {
            return violations(v);
        }

        public Calc build() {
            return new Calc(this);
        }
    }
}
