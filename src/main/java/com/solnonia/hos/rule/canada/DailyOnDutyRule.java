/*
 * Canadian daily rule for a non-personal-conveyance driving record. The limit is the daily's
 * Canadian daily duty limit, and the time used is the on-duty time the calculator counts from its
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
 * On-duty time in the day (section 12(2)), counted from the day start.
 */
public final class DailyOnDutyRule extends CanadaRule {

    public DailyOnDutyRule(CanadaHosCalculator algorithm) {
        super(algorithm, "daily on-duty limit");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // The tables set 14 hours south of 60°, 18 hours north and 15 hours for Alberta, before
        // getCanDailyDutyLimitFor applies the daily's exceptions.
        return new TriSpan(limits(daily).getCanDailyDutyLimitFor(daily), algorithm.calcOnDutyTimeInRange(algorithm.getDayStart(instant), instant));
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Daily On-Duty Hours";
    }
}
