/*
 * Alberta rule for a non-personal-conveyance driving record, whose span is what the calculator's
 * recalculateViolations returns at the instant. Any other record gets CanadaRule's neutral span.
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
 * Alberta: time since the end of the last valid break, against 6 hours.
 */
public final class AlbertaBreakRule extends CanadaRule {

    public AlbertaBreakRule(CanadaHosCalculator algorithm) {
        // The name fills the texts, for example "You have exceeded your limit without a break of 6
        // hours" when the span's limit is 6 hours.
        super(algorithm, "limit without a break");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        return algorithm.recalculateViolations(instant);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.ALBERTA_BREAK_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Alberta Hours Without Break";
    }
}
