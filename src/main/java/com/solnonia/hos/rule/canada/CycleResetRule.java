/*
 * Canadian cycle 2 rule. For a non-personal-conveyance driving record, it pairs the daily's
 * canDailyCycleLimit with the calculator's findLastSegmentEnd at the instant, which serves as the
 * time used.
 */
package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Cycle 2 (section 27(b)): on-duty time since the last 24 consecutive hours off duty.
 */
public final class CycleResetRule extends CanadaRule {

    public CycleResetRule(CanadaHosCalculator algorithm) {
        super(algorithm, "on-duty limit without 24 hours off duty");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // Only cycle 2 has this limit; cycle 1 leaves it at zero.
        Duration limit = limits(daily).getCanDailyCycleLimit();
        // OtherDriveLimits sets 70 hours for the 120-hour southern cycle and 80 hours for the
        // northern one. A limit of zero or less falls back to the neutral span.
        return limit.isLongerThan(Duration.ZERO) ? new TriSpan(limit, algorithm.findLastSegmentEnd(instant)) : neutral();
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "On-Duty Hours Without 24 Hours Off Duty";
    }
}
