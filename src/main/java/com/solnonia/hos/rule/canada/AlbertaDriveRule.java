/*
 * Alberta rule that measures a non-personal-conveyance driving record with the calculator's drive
 * span for the instant and daily. Any other record gets CanadaRule's neutral span.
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
 * Alberta: driving time since the last shift reset.
 */
public final class AlbertaDriveRule extends CanadaRule {

    public AlbertaDriveRule(CanadaHosCalculator algorithm) {
        // Names the limit in the warning and violation texts, which add the span's limit in whole
        // hours.
        super(algorithm, "shift driving limit");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        return algorithm.getDriveSpan(instant, daily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.ALBERTA_SHIFT_DRIVE_HOURS;
    }

    @Override
    public String getRuleName() {
        return "Alberta Driving Hours In Shift";
    }
}
