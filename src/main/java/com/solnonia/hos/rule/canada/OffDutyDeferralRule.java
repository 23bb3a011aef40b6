package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Deferred off-duty time (section 16): off-duty time the previous day fell short of the daily
 * requirement, up to the deferrable amount, must be taken in addition on this day. Without a
 * shortfall the previous day, the span is neutral.
 */
public final class OffDutyDeferralRule extends CanadaRule {

    public OffDutyDeferralRule(CanadaHosCalculator algorithm) {
        super(algorithm, "time not off duty allowed after deferring off-duty time");
    }

    @Override
    protected boolean appliesTo(IDriverHistory h) {
        return true;
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        DateTime dayStart = algorithm.getDayStart(instant);
        Duration required = limits(daily).getCanDailyOffDutyLimitFor(daily);
        Duration deferred = required.minus(algorithm.calcOffDutyBreakTime(dayStart.minusDays(1), dayStart));
        if (!deferred.isLongerThan(Duration.ZERO)) {
            return neutral();
        }
        deferred = TimeFormatter.INSTANCE.shorterOf(deferred, limits(daily).getCanDailyBreakLimit());
        return DailyOffDutyRule.notOffDutySpan(algorithm, dayStart, instant, required.plus(deferred));
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Deferred Off-Duty Hours";
    }
}
