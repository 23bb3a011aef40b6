/*
 * Tracks, under U.S. rules, the driving time left in the current shift and produces warning,
 * violation, label and limit text. For a driving record that is not personal conveyance and has
 * elapsed time, computeSpan returns the calculator's drive span. Otherwise it returns a fixed span
 * of the formatter's maximum duration and zero. The violation message, label and limit value first
 * swap the incoming daily for the one getAsphaltBreakSpan returns. They then ask that daily's U.S.
 * drive limits for the shift drive limit, passing the same swapped daily back in. The warning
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

public final class ShiftDriveHoursRule implements IDrivingRule {
    /**
     * Calculator used both for the drive span and for the daily that the limit lookups read.
     */
    private final UsaHosCalculator algorithm;

    public ShiftDriveHoursRule(UsaHosCalculator hosAlgUsa) {
        this.algorithm = hosAlgUsa;
    }

    @Override
    public TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        TriSpan span;
        // Non-driving events and personal conveyance are not measured and fall to the fixed span.
        if(h.getEventType() == EventType.Driving && !h.isPersonalConveyance()) {
            // Ongoing driving that has no elapsed time yet also receives the fixed span.
            if(h.isOngoing() && Duration.ZERO.equals(h.getElapsed())) {
                TimeFormatter formatter = TimeFormatter.INSTANCE;
                Duration maxDuration = formatter.getMaxDuration();
                Duration zero = Duration.ZERO;
                span = new TriSpan(maxDuration, zero);
            } else {
                // Drive span from the calculator for this instant and daily.
                span = this.algorithm.getDriveSpan(instant, daily);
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
        return DrivingRuleType.SHIFT_DRIVE_HOURS;
    }

    @Override
    public String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        // The span is recomputed here, so the warning hours come from the span's limit, not from
        // getShiftDriveLimitFor.
        TriSpan span = this.computeSpan(h, instant, daily);
        TimeFormatter truncDuration = TimeFormatter.INSTANCE;
        // Seconds are dropped before formatting, so 3h 05m 40s is formatted from 3h 05m.
        Duration major = truncDuration.truncateDurationToMinute(span.getRemaining());
        String hourMinuteTime = TimeFormatter.INSTANCE.formatHourMinute(major);
        Locale locale = Locale.US;
        // Placeholder order: formatted time, then the limit's whole hours; getStandardHours
        // truncates, so 10h 45m prints 10.
        Object[] maxDurationString = new Object[]{hourMinuteTime, span.getLimit().getStandardHours()};
        String msg = String.format(locale, "In %s you will exceed your shift driving limit of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // The returned daily replaces the argument. It must be obtained before getDriveLimitsFor, because
        // both the limits lookup and getShiftDriveLimitFor read this replacement.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        // getStandardHours truncates any fraction, so a limit of 11h 30m would print 11.
        long maxHours = daily.getDriveLimitsFor(Country.USA).getShiftDriveLimitFor(daily).getStandardHours();
        Locale locale = Locale.US;
        Object[] maxDurationString = new Object[]{maxHours};
        String msg = String.format(locale, "You have exceeded your shift driving time of %d hours", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // Same swap as in getViolationMessage; without it the label would read limits from the
        // original daily and could disagree with the message.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        Country c = Country.USA;
        Duration shiftDuration = daily.getDriveLimitsFor(c).getShiftDriveLimitFor(daily);
        long maxHours = shiftDuration.getStandardHours();
        String date = TimeFormatter.INSTANCE.formatDMMMyyHhmm(whenViolationOccurred);
        // The limit's whole hours lead the label, followed by the formatted violation time.
        return maxHours + " Shift Driving Hour Violation at " + date;
    }

    @Override
    public String getRuleName() {
        return "Driving Hours In Shift";
    }

    @Override
    public String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // Repeats the swap so the limit value matches the hours shown in the message and label.
        daily = this.algorithm.getAsphaltBreakSpan(instant, daily);
        Country c = Country.USA;
        Duration shiftDuration = daily.getDriveLimitsFor(c).getShiftDriveLimitFor(daily);
        return String.valueOf(shiftDuration.getStandardHours());
    }
}
