package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Mandatory 24 consecutive hours off duty in any 14 days (section 25): the time since the start of
 * the day duty resumed after the last such rest, against 14 days. History without such a rest
 * gives the neutral span.
 */
public final class TwentyFourHourOffDutyRule extends CanadaRule {

    public TwentyFourHourOffDutyRule(CanadaHosCalculator algorithm) {
        super(algorithm, "time without 24 consecutive hours off duty");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        try {
            return new TriSpan(Duration.standardDays(14), algorithm.calcCanDaysOnDutyWithout24OffDutyHours(instant));
        } catch (RuntimeException noRest) {
            return neutral();
        }
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "24 Hours Off Duty In 14 Days";
    }
}
