/*
 * Canadian daily rule for a non-personal-conveyance driving record. The limit is the daily's
 * Canadian daily drive limit, and the time used is the driving time the calculator counts from its
 * day start to the instant.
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
 * Driving time in the day (section 12(1)), counted from the day start.
 */
public final class DailyDriveRule extends CanadaRule {

    public DailyDriveRule(CanadaHosCalculator algorithm) {
        super(algorithm, "daily driving limit");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // The tables set 13 hours south of 60° and 15 hours north, before getCanDailyDriveLimitFor
        // applies the daily's exceptions.
        return new TriSpan(limits(daily).getCanDailyDriveLimitFor(daily), algorithm.calcDrivingTimeInRange(algorithm.getDayStart(instant), instant));
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_DRIVE_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Daily Driving Hours";
    }
}
