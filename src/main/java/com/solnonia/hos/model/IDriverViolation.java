/*
 * One violation that was found: its rule type, country and time, and the title, message, tooltip
 * and icon label shown for it.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.DrivingRuleType;

import org.joda.time.DateTime;

/**
 * A broken driving rule, ordered by time.
 */
public interface IDriverViolation extends Comparable {

    String getIconLabel();

    DrivingRuleType getDrivingRuleType();

    String getMessage();

    DateTime getTimestamp();

    String getTitle();

    String getToolTipText();

    Country getCountry();
}
