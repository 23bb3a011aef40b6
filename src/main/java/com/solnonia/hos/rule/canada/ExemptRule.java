package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.TriSpan;

import org.joda.time.DateTime;

/**
 * Oil well service exemption. It sets no limit: its span is always neutral, and the calculator
 * skips it when it looks for violations and warnings.
 */
public final class ExemptRule extends CanadaRule {

    public ExemptRule(CanadaHosCalculator algorithm) {
        super(algorithm, "exempt time");
    }

    @Override
    protected TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        return neutral();
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_OIL_WELL_SERVICE;
    }

    @Override
    public String getRuleName() {
        return "Oil Well Service Exemption";
    }
}
