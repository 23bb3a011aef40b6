/*
 * Measures, under U.S. rules, the duty time left in the driver's cycle and renders it as warning,
 * violation, label and limit text. For a driving record that is not personal conveyance and has
 * elapsed time, computeSpan returns the injected calculator's work span. Otherwise it returns a
 * fixed span of the formatter's maximum duration and zero. The warning takes its hour figure from
 * that span and its day count from the daily's U.S. cycle days. The violation message, label and
 * limit value all read the cycle duty limit from the daily's U.S. drive limits.
 */
package com.solnonia.hos.drivingrules;

import com.solnonia.hos.calc.UsaHosCalculator;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDrivingRule;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class CycleDutyHoursRule implements IDrivingRule {
    /**
     * Calculator supplying the work span; the only member here that calls it is computeSpan.
     */
    private final UsaHosCalculator algorithm;

    public CycleDutyHoursRule(UsaHosCalculator hosAlgUsa) {
        this.algorithm = hosAlgUsa;
    }

    @Override
    public TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        TriSpan span;
        // Non-driving events and personal conveyance skip the calculation and get the fixed span
        // below.
        if(h.getEventType() == EventType.Driving && !h.isPersonalConveyance()) {
            // Ongoing driving with zero elapsed time has accrued nothing yet and gets the fixed
            // span.
            if(h.isOngoing() && Duration.ZERO.equals(h.getElapsed())) {
                TimeFormatter formatter = TimeFormatter.INSTANCE;
                Duration maxDuration = formatter.getMaxDuration();
                Duration zero = Duration.ZERO;
                span = new TriSpan(maxDuration, zero);
            } else {
                // Unlike the break rule, no remaining-cycle-hours check comes before this call.
                span = this.algorithm.getWorkSpan(instant, daily);
            }
        } else {
            TimeFormatter formatter = TimeFormatter.INSTANCE;
            Duration maxDuration = formatter.getMaxDuration();
            Duration zero = Duration.ZERO;
            span = new TriSpan(maxDuration, zero);
        }

        return span;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CYCLE_DUTY_HOURS;
    }

    @Override
    public String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        // The message repeats computeSpan's branching; timeWhenViolationWillOccur is not used.
        TriSpan span = this.computeSpan(h, instant, daily);
        TimeFormatter truncDuration = TimeFormatter.INSTANCE;
        // Truncating to the minute drops seconds, so 5h 10m 20s is formatted from 5h 10m.
        Duration major = truncDuration.truncateDurationToMinute(span.getRemaining());
        String hourMinuteTime = TimeFormatter.INSTANCE.formatHourMinute(major);
        // Day count of the U.S. cycle, taken from the daily's drive limits rather than from the
        // span.
        int maxDays = daily.getDriveLimitsFor(Country.USA).getCycleDays().getDays();
        Locale locale = Locale.US;
        // Three arguments in placeholder order: time, days, then whole limit hours; with an 8 day
        // cycle and a 70 hour span limit, the two numbers print 8 and 70.
        Object[] maxDurationString = new Object[]{hourMinuteTime, Integer.valueOf(maxDays), span.getLimit().getStandardHours()};
        String msg = String.format(locale, "In %s you will exceed your maximum %d days cycle limit of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // Limit read straight from the daily, independent of the event type that gates
        // computeSpan.
        long maxHours = daily.getDriveLimitsFor(Country.USA).getCycleDutyLimit().getStandardHours();
        Locale locale = Locale.US;
        Object[] maxDurationString = new Object[]{maxHours};
        String msg = String.format(locale, "You have exceeded your maximum cycle duty time of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        Country c = Country.USA;
        // Whole hours of the cycle duty limit lead the label, so a 60 hour limit yields "60 Hour
        // Cycle Violation at " followed by the formatted time.
        long maxHours = daily.getDriveLimitsFor(c).getCycleDutyLimit().getStandardHours();
        String date = TimeFormatter.INSTANCE.formatDMMMyyHhmm(whenViolationOccurred);
        return maxHours + " Hour Cycle Violation at " + date;
    }

    @Override
    public String getRuleName() {
        return "Cycle Duty Hours";
    }

    @Override
    public String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        Country c = Country.USA;
        // Same source as the violation text, so the limit value and label show the same hour
        // figure.
        return String.valueOf(daily.getDriveLimitsFor(c).getCycleDutyLimit().getStandardHours());
    }
}
