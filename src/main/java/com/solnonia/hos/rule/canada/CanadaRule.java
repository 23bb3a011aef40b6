/*
 * Base of the Canadian rules. computeSpan passes each record through appliesTo and hands it to the
 * subclass's span. Every text (warning, violation, label and limit value) calls computeSpan again,
 * so it quotes the same limit the span holds. Subclasses supply span, rule type and name, and some
 * widen appliesTo to every record. limits reads the daily's Canadian limits.
 */
package com.solnonia.hos.rule.canada;

import com.solnonia.hos.calc.CanadaHosCalculator;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDrivingRule;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.IDriveLimits;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Shared part of the Canadian and Alberta rules. Like the US rules, a rule measures only
 * non-personal-conveyance driving records; every other record gets the neutral span (the
 * formatter's max duration, nothing used). The texts name the limit taken from computeSpan.
 */
abstract class CanadaRule implements IDrivingRule {
    protected final CanadaHosCalculator algorithm;
    private final String limitName;

    CanadaRule(CanadaHosCalculator algorithm, String limitName) {
        this.algorithm = algorithm;
        this.limitName = limitName;
    }

    /** The span of a record this rule applies to. */
    protected abstract TriSpan span(IDriverHistory h, DateTime instant, IDriverDaily daily);

    protected boolean appliesTo(IDriverHistory h) {
        return h.getEventType() == EventType.Driving && !h.isPersonalConveyance();
    }

    /**
     * Used for records outside a rule, for cycle 1 in CycleResetRule, and always by ExemptRule.
     */
    static TriSpan neutral() {
        return new TriSpan(TimeFormatter.INSTANCE.getMaxDuration(), Duration.ZERO);
    }

    static IDriveLimits limits(IDriverDaily daily) {
        return daily.getDriveLimitsFor(Country.Canada);
    }

    @Override
    public TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        return appliesTo(h) ? span(h, instant, daily) : neutral();
    }

    @Override
    public String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        TriSpan span = computeSpan(h, instant, daily);
        // The remaining time is cut to whole minutes before formatting, so 1 h 23 min 40 s is
        // shown as 1 h 23 min.
        String in = TimeFormatter.INSTANCE.formatHourMinute(TimeFormatter.INSTANCE.truncateDurationToMinute(span.getRemaining()));
        // getStandardHours drops part hours, so a limit of 13 h 30 min reads as 13 hours.
        return String.format(Locale.US, "In %s you will exceed your %s of %d hours", in, limitName, span.getLimit().getStandardHours());
    }

    @Override
    public String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        return String.format(Locale.US, "You have exceeded your %s of %d hours", limitName, computeSpan(h, instant, daily).getLimit().getStandardHours());
    }

    @Override
    public String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // Reads for example "13 Daily Driving Hours Violation at " followed by the formatted time.
        // The instant picks the limit, and whenViolationOccurred gives only the shown time.
        return getLimitValue(h, instant, daily) + " " + getRuleName() + " Violation at " + TimeFormatter.INSTANCE.formatDMMMyyHhmm(whenViolationOccurred);
    }

    @Override
    public String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        return String.valueOf(computeSpan(h, instant, daily).getLimit().getStandardHours());
    }
}
