package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;

/**
 * One hours-of-service rule. computeSpan gives the limit and the time used at an instant; the
 * texts describe a coming or an actual violation.
 */
public interface IDrivingRule {

    TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily);

    DrivingRuleType getRuleType();

    String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur);

    String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred);

    String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred);

    String getRuleName();

    String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily);
}
