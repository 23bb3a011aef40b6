/*
 * Represents a warning that a rule violation will occur at a given time, carrying the rule type,
 * texts and a warning interval. compareTo delegates to compareWith, which orders by violation
 * time, then by interval, then by rule type name. equals and hashCode cover all five fields, so
 * the message and title count for equality but not for ordering.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.IDriverWarning;
import com.solnonia.hos.model.impl.DrivingRuleType;

import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class DriverWarning implements IDriverWarning {
    private final DrivingRuleType drivingRuleType;
    private final String message;
    private final DateTime timeWhenViolationWillOccur;
    private final String title;
    private final Duration warningInterval;

    public DriverWarning(DrivingRuleType drivingRuleType, String message,
            DateTime timeWhenViolationWillOccur, String title, Duration warningInterval) {
        this.drivingRuleType = drivingRuleType;
        this.message = message;
        this.timeWhenViolationWillOccur = timeWhenViolationWillOccur;
        this.title = title;
        this.warningInterval = warningInterval;
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((IDriverWarning) o);
    }

    @Override
    public DrivingRuleType getDrivingRuleType() {
        return drivingRuleType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public DateTime getTimeWhenViolationWillOccur() {
        return timeWhenViolationWillOccur;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Duration getWarningInterval() {
        return warningInterval;
    }

    // Orders by violation time, then warning interval, then rule type name.
    public int compareWith(IDriverWarning other) {
        // Throws NullPointerException if either violation time is null; only a tie moves on to
        // comparing the intervals.
        int result = getTimeWhenViolationWillOccur().compareTo(other.getTimeWhenViolationWillOccur());
        if (result != 0) {
            return result;
        }
        // Durations compare by length. For example, at equal times a 15-minute interval sorts
        // before a 30-minute one, and equal intervals fall through to the rule type names; a null
        // interval on either side throws.
        int intervalResult = getWarningInterval().compareTo(other.getWarningInterval());
        return intervalResult == 0 ? getDrivingRuleType().name().compareTo(other.getDrivingRuleType().name())
                : intervalResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DriverWarning)) {
            return false;
        }
        DriverWarning warning = (DriverWarning) o;
        // Rule types are compared by reference, not with equals.
        if (getDrivingRuleType() != warning.getDrivingRuleType()) {
            return false;
        }
        if (!Objects.equals(getMessage(), warning.getMessage())) {
            return false;
        }
        if (!Objects.equals(getTitle(), warning.getTitle())) {
            return false;
        }
        // Null-tolerant time check: both null counts as equal, while only one null counts as
        // different.
        boolean timeDiffers;
        if (getTimeWhenViolationWillOccur() != null) {
            timeDiffers = !getTimeWhenViolationWillOccur().equals(warning.getTimeWhenViolationWillOccur());
        } else {
            timeDiffers = warning.getTimeWhenViolationWillOccur() != null;
        }
        return !timeDiffers && Objects.equals(getWarningInterval(), warning.getWarningInterval());
    }

    @Override
    public int hashCode() {
        // Every part goes through Objects.hashCode, so null fields, the rule type included, hash
        // as 0 instead of throwing.
        return (((Objects.hashCode(getDrivingRuleType()) * 31 + Objects.hashCode(getMessage())) * 31
                + Objects.hashCode(getTitle())) * 31 + Objects.hashCode(getTimeWhenViolationWillOccur())) * 31
                + Objects.hashCode(getWarningInterval());
    }

    @Override
    public String toString() {
        return "DriverWarning(drivingRuleType=" + getDrivingRuleType() + ", message=" + getMessage()
                + ", timeWhenViolationWillOccur=" + getTimeWhenViolationWillOccur() + ", title=" + getTitle()
                + ", warningInterval=" + getWarningInterval() + ")";
    }
}
