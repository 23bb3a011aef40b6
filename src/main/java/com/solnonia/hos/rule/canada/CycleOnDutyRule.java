/*
 * Canadian cycle rule that measures a non-personal-conveyance driving record with the calculator's
 * work span for the instant and daily. Other records get the neutral span.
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
 * On-duty time in the days of the cycle (section 26 or 27(a)); the span comes from getWorkSpan.
 */
public final class CycleOnDutyRule extends CanadaRule {

    public CycleOnDutyRule(CanadaHosCalculator algorithm) {
        super(algorithm, "cycle on-duty limit");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // The warning, violation and label texts quote whatever limit the calculator's work span
        // holds, cut to whole hours.
        return algorithm.getWorkSpan(instant, daily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE1_DUTY_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Cycle Duty Hours";
    }
}
