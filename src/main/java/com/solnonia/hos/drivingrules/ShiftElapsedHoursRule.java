/*
 * Tracks, under U.S. rules, how much of the shift's duty span remains and produces warning,
 * violation, label and limit text. For a driving record that is not personal conveyance and has
 * elapsed time, computeSpan returns the calculator's off-duty span. Otherwise it returns a fixed
 * span of the formatter's maximum duration and zero. The violation message, label and limit value
 * first swap the incoming daily for the one getAsphaltBreakSpan returns. They then read the shift
 * elapsed limit from that daily's U.S. drive limits, passing the swapped daily in. The warning
 * takes its limit hours from computeSpan instead.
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

public final class ShiftElapsedHoursRule implements IDrivingRule {
    /**
     * Calculator used for the off-duty span and for the daily that the limit lookups read.
     */
    private final UsaHosCalculator algorithm;

    public ShiftElapsedHoursRule(UsaHosCalculator hosAlgUsa) {
        this.algorithm = hosAlgUsa;
    }

    @Override
    public TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        TriSpan span;
        // Only driving that is not personal conveyance is measured; everything else gets the fixed
        // span.
        if(h.getEventType() == EventType.Driving && !h.isPersonalConveyance()) {
            // Ongoing driving with zero elapsed time is treated like an unmeasured event and gets
            // the fixed span.
            if(h.isOngoing() && Duration.ZERO.equals(h.getElapsed())) {
                TimeFormatter formatter = TimeFormatter.INSTANCE;
                Duration maxDuration = formatter.getMaxDuration();
                Duration zero = Duration.ZERO;
                span = new TriSpan(maxDuration, zero);
            } else {
                // The off-duty span is the source of this rule's remaining time and limit.
                span = this.algorithm.getOffDutySpan(instant, daily);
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
        return DrivingRuleType.SHIFT_ELAPSED_HOURS;
    }

    @Override
    public String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        // The warning hours come from the span's limit rather than getShiftElapsedLimitFor;
        // timeWhenViolationWillOccur is unused.
        TriSpan span = this.computeSpan(h, instant, daily);
        TimeFormatter truncDuration = TimeFormatter.INSTANCE;
        // Truncation to the minute means 2h 14m 59s is formatted from 2h 14m.
        Duration major = truncDuration.truncateDurationToMinute(span.getRemaining());
        String hourMinuteTime = TimeFormatter.INSTANCE.formatHourMinute(major);
        Locale locale = Locale.US;
        // Placeholder order: formatted time first, then whole limit hours; a 14h limit prints 14.
        Object[] maxDurationString = new Object[]{hourMinuteTime, span.getLimit().getStandardHours()};
        String msg = String.format(locale, "In %s you will exceed your shift duty span limit of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // The returned daily replaces the argument. It must run before getDriveLimitsFor, because
        // getShiftElapsedLimitFor is read from and given this replacement.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        // Fractions are truncated by getStandardHours, so 13h 59m would print 13.
        long maxHours = daily.getDriveLimitsFor(Country.USA).getShiftElapsedLimitFor(daily).getStandardHours();
        Locale locale = Locale.US;
        Object[] maxDurationString = new Object[]{maxHours};
        String msg = String.format(locale, "You have exceeded your shift duty span limit of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // The same swap as in getViolationMessage keeps the label's hours consistent with the
        // message.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        Country c = Country.USA;
        Duration shiftDuration = daily.getDriveLimitsFor(c).getShiftElapsedLimitFor(daily);
        long maxHours = shiftDuration.getStandardHours();
        String date = TimeFormatter.INSTANCE.formatDMMMyyHhmm(whenViolationOccurred);
        // The label joins the whole limit hours and the formatted violation time; the history and
        // instant only feed the swap.
        return maxHours + " Shift Duty Span Hour Violation at " + date;
    }

    @Override
    public String getRuleName() {
        return "Duty Span Hours In Shift";
    }

    @Override
    public String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // Repeats the swap so the limit value reads the same daily as the message and label.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        Country c = Country.USA;
        Duration shiftDuration = daily.getDriveLimitsFor(c).getShiftElapsedLimitFor(daily);
        // Returned as truncated whole hours in plain decimal text.
        return String.valueOf(shiftDuration.getStandardHours());
    }
}
