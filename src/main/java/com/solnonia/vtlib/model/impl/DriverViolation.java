/*
 * Represents one hours-of-service rule violation as a value object with a timestamp, a rule type
 * and display texts. Ordering through compareTo and compareWith uses only the timestamp and the
 * rule type's name, while equals and hashCode use all six fields. As a result, two violations can
 * compare as 0 yet still be unequal.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.DrivingRuleType;

import java.util.Objects;

import org.joda.time.DateTime;

public final class DriverViolation implements IDriverViolation {
    private final String iconLabel;
    private final DrivingRuleType drivingRuleType;
    private final String message;
    private final DateTime timestamp;
    private final String title;
    private final String toolTipText;

    public DriverViolation(String iconLabel, DrivingRuleType drivingRuleType, String message,
            DateTime timestamp, String title, String toolTipText) {
        this.iconLabel = iconLabel;
        this.drivingRuleType = drivingRuleType;
        this.message = message;
        this.timestamp = timestamp;
        this.title = title;
        this.toolTipText = toolTipText;
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((IDriverViolation) o);
    }

    @Override
    public String getIconLabel() {
        return iconLabel;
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
    public DateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getToolTipText() {
        return toolTipText;
    }

    /**
     * Derived from the rule type on each call rather than stored; a null drivingRuleType makes
     * this throw NullPointerException.
     */
    @Override
    public Country getCountry() {
        return getDrivingRuleType().getCountry();
    }

    // Orders by timestamp, then by rule type name.
    public int compareWith(IDriverViolation other) {
        // A null timestamp on either side throws here. A tie, where both share the same instant,
        // falls through to a string comparison of the rule type names.
        int result = getTimestamp().compareTo(other.getTimestamp());
        return result == 0 ? getDrivingRuleType().name().compareTo(other.getDrivingRuleType().name()) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DriverViolation)) {
            return false;
        }
        DriverViolation violation = (DriverViolation) o;
        // Null-tolerant timestamp check: two null timestamps match, while a single null does not.
        if (getTimestamp() != null ? !getTimestamp().equals(violation.getTimestamp()) : violation.getTimestamp() != null) {
            return false;
        }
        // Rule types are compared by reference, not with equals.
        if (getDrivingRuleType() != violation.getDrivingRuleType()) {
            return false;
        }
        if (!Objects.equals(getIconLabel(), violation.getIconLabel())) {
            return false;
        }
        if (!Objects.equals(getMessage(), violation.getMessage())) {
            return false;
        }
        if (!Objects.equals(getTitle(), violation.getTitle())) {
            return false;
        }
        return Objects.equals(getToolTipText(), violation.getToolTipText());
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals using the multiplier 31. Unlike equals, it calls
        // hashCode on the rule type directly, so a null rule type throws here.
        return ((((Objects.hashCode(getTimestamp()) * 31 + getDrivingRuleType().hashCode()) * 31
                + Objects.hashCode(getIconLabel())) * 31 + Objects.hashCode(getMessage())) * 31
                + Objects.hashCode(getTitle())) * 31 + Objects.hashCode(getToolTipText());
    }

    @Override
    public String toString() {
        return "DriverViolation(iconLabel=" + getIconLabel() + ", drivingRuleType=" + getDrivingRuleType()
                + ", message=" + getMessage() + ", timestamp=" + getTimestamp() + ", title=" + getTitle()
                + ", toolTipText=" + getToolTipText() + ")";
    }
}
