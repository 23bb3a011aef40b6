/*
 * Works out, under U.S. rules, how much driving time remains before a 30 minute break is due, and
 * turns that into warning, violation and label text. computeSpan is the core. For a driving record
 * that is not personal conveyance, has elapsed time and still has daily cycle hours left, it
 * returns the injected calculator's sleeper span. Every other case gets the same fixed span built
 * from the formatter's maximum duration and zero. The warning text reuses computeSpan, while the
 * violation text reads the break limit from the daily's U.S. drive limits.
 */
package com.solnonia.hos.drivingrules;

import com.solnonia.hos.calc.UsaHosCalculator;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.calculation.DailyHosRules;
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

public final class BreakDriveHoursRule implements IDrivingRule {
    /**
     * Calculator shared with the caller and used in this class only by computeSpan for the sleeper
     * span.
     */
    private final UsaHosCalculator algorithm;

    public BreakDriveHoursRule(UsaHosCalculator hosAlgUsa) {
        this.algorithm = hosAlgUsa;
    }

    @Override
    public TriSpan computeSpan(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        TriSpan span;
        // Only driving that is not personal conveyance is measured; other event types and personal
        // conveyance fall to the fixed span in the outer else.
        if(h.getEventType()==EventType.Driving && !h.isPersonalConveyance()) {
            // A driving record that is ongoing but has accumulated no time gets the fixed span
            // rather than a calculated one.
            if(h.isOngoing() && Duration.ZERO.equals(h.getElapsed())) {
                TimeFormatter formatter = TimeFormatter.INSTANCE;
                Duration maxDuration = formatter.getMaxDuration();
                Duration zero = Duration.ZERO;
                span = new TriSpan(maxDuration, zero);
            } else {
                Country c = Country.USA;
                IDriverDaily dd = daily;
                // A new DailyHosRules is built for each call; with no U.S. cycle hours left, the
                // fixed span is returned and the calculator is not called.
                if(!new DailyHosRules(dd, c).hasRemainingCycleHours()) {
                    TimeFormatter formatter = TimeFormatter.INSTANCE;
                    Duration maxDuration = formatter.getMaxDuration();
                    Duration zero = Duration.ZERO;
                    span = new TriSpan(maxDuration, zero);
                } else {
                    // Sleeper span for this instant and daily, reached only when driving has
                    // elapsed time and cycle hours remain.
                    span = this.algorithm.getSleeperSpan(instant, daily);
                }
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
        return DrivingRuleType.BREAK_DRIVE_HOURS;
    }

    @Override
    public String getWarningMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        // Recomputing the span means the warning follows the same branches as computeSpan;
        // timeWhenViolationWillOccur is never read.
        TriSpan span = this.computeSpan(h, instant, daily);
        TimeFormatter truncDuration = TimeFormatter.INSTANCE;
        // Remaining time is cut to whole minutes before formatting, so 1h 42m 59s is formatted
        // from 1h 42m.
        Duration major = truncDuration.truncateDurationToMinute(span.getRemaining());
        String hourMinuteTime = TimeFormatter.INSTANCE.formatHourMinute(major);
        Locale locale = Locale.US;
        // Arguments follow placeholder order: formatted time for %s, then the span limit's whole
        // hours for %d; getStandardHours truncates, so an 8h 30m limit prints 8.
        Object[] maxDurationString = new Object[]{hourMinuteTime, span.getLimit().getStandardHours()};
        // Locale.US keeps number formatting independent of the default locale; the copied array
        // supplies the format arguments.
        String msg = String.format(locale, "In %s you will reach your driving limit of %d hours before taking a 30 min break", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationMessage(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // The hours come from the daily's U.S. shift break limit, not from computeSpan, so they
        // are read even for non-driving records.
        long maxHours = daily.getDriveLimitsFor(Country.USA).getShiftBreakLimit().getStandardHours();
        Locale locale = Locale.US;
        Object[] maxDurationString = new Object[]{maxHours};
        String msg = String.format(locale, "You have exceeded your driving limit of %d hours before taking a 30 minute break", Arrays.copyOf(maxDurationString, maxDurationString.length));
        return msg;
    }

    @Override
    public String getViolationLabel(IDriverHistory h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // Only the violation time feeds the label; history, instant and daily are ignored.
        String date = TimeFormatter.INSTANCE.formatDMMMyyHhmm(whenViolationOccurred);
        return "30 Minute Rest Break Violation at " + date;
    }

    @Override
    public String getRuleName() {
        return "Driving Hours Before 30 Minute Break";
    }

    @Override
    public String getLimitValue(IDriverHistory h, DateTime instant, IDriverDaily daily) {
        // Constant answer regardless of the arguments.
        return "30";
    }
}
