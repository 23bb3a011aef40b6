package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Off-duty time in the day (section 14). The span measures the time of the day not spent off
 * duty (off-duty pieces of 30 minutes or more count) against what the day can hold besides the
 * required off-duty time, less the part that may be deferred to the next day (section 16). It is
 * measured on every record, so rest records carry their shortfall too.
 */
public final class DailyOffDutyRule extends CanadaRule {

    public DailyOffDutyRule(CanadaHosCalculator algorithm) {
        super(algorithm, "time not off duty allowed in the day");
    }

    @Override
    protected boolean appliesTo(IDriverHistory h) {
        return true;
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        Duration required = limits(daily).getCanDailyOffDutyLimitFor(daily).minus(limits(daily).getCanDailyBreakLimit());
        return notOffDutySpan(algorithm, algorithm.getDayStart(instant), instant, required);
    }

    /** Time since dayStart not spent off duty, against a day of 24 hours less the required off-duty time. */
    static TriSpan notOffDutySpan(CanadaHosCalculator algorithm, DateTime dayStart, DateTime instant, Duration required) {
        Duration notOff = new Duration(dayStart, instant).minus(algorithm.calcOffDutyBreakTime(dayStart, instant));
        return new TriSpan(Duration.standardHours(24).minus(required), notOff);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Daily Off-Duty Hours";
    }
}
