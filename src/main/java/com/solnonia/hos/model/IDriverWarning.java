package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.DrivingRuleType;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Notice that a driving rule will be broken soon, ordered by the time it will be broken.
 */
public interface IDriverWarning extends Comparable {

    DrivingRuleType getDrivingRuleType();

    String getMessage();

    DateTime getTimeWhenViolationWillOccur();

    String getTitle();

    Duration getWarningInterval();
}
