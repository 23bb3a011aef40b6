/*
 * Computes Canadian and Alberta hours-of-service totals over the driver history list it is given,
 * and builds the rule objects that use them. getRules picks a rule set from the daily record's
 * cycle and constructs each rule with this calculator. Most totals start from a history index
 * found by getDayOffset, getWeekIndex, findResetStartIndex or findCycleStartIndex. They then walk
 * backward or forward over records whose isActiveDutyStatus is true, summing or clipping their
 * spans with Joda-Time intervals. The TriSpan methods pair a limit from the daily record's
 * Canadian drive limits with a measured time; the drive, on-duty and elapsed spans each rerun one
 * forward pass, calcDriveAndDutyTotals.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.IDrivingRule;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.rule.canada.AlbertaBreakRule;
import com.solnonia.hos.rule.canada.AlbertaDriveRule;
import com.solnonia.hos.rule.canada.AlbertaOnDutyRule;
import com.solnonia.hos.rule.canada.CycleOnDutyRule;
import com.solnonia.hos.rule.canada.CycleResetRule;
import com.solnonia.hos.rule.canada.DailyDriveRule;
import com.solnonia.hos.rule.canada.DailyOffDutyRule;
import com.solnonia.hos.rule.canada.DailyOnDutyRule;
import com.solnonia.hos.rule.canada.ExemptRule;
import com.solnonia.hos.rule.canada.OffDutyDeferralRule;
import com.solnonia.hos.rule.canada.ShiftDriveRule;
import com.solnonia.hos.rule.canada.ShiftElapsedRule;
import com.solnonia.hos.rule.canada.ShiftOnDutyRule;
import com.solnonia.hos.rule.canada.TwentyFourHourOffDutyRule;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;

/**
 * Canadian hours-of-service calculator. It scans the driver history list by index, treating a
 * record's getEventTime as its start and getEndTimestamp as its end, and skipping records that
 * are not closed.
 */
public final class CanadaHosCalculator extends BaseHosAlgorithm {
    /**
     * Class simple name, used as the message prefix of the RuntimeExceptions thrown by getRules
     * and calcCanDaysOnDutyWithout24OffDutyHours.
     */
    private final String tag;
    /**
     * Eight hours, set in the constructor; calcCoreOffDutyTime passes it to
     * calcOffDutyTimeWithReset as the length a long off-duty run must pass before its remaining
     * time counts.
     */
    private final Duration coreOffDutyHours;
    private final Duration tenHourLimit;

    @Override
    protected IDrivingRule[] getRules(IDriverDaily daily) {
        Cycle cycle = daily.getCycle();
        IDrivingRule[] irules;
        switch (cycle) {
            case Can70hr7daysSouth:
            case Can120hr14daysSouth:
            case Can80hr7daysNorth:
            case Can120hr14daysNorth:
                irules = new IDrivingRule[]{new ExemptRule(this), new DailyDriveRule(this), new DailyOnDutyRule(this), new DailyOffDutyRule(this), new ShiftDriveRule(this), new ShiftOnDutyRule(this), new ShiftElapsedRule(this), new CycleOnDutyRule(this), new CycleResetRule(this), new TwentyFourHourOffDutyRule(this), new OffDutyDeferralRule(this)};
                break;
            case Alberta:
                irules = new IDrivingRule[]{new AlbertaDriveRule(this), new AlbertaOnDutyRule(this), new AlbertaBreakRule(this)};
                break;
            default:
                throw new RuntimeException(this.tag + " setUpDrivingRules");
        }

        return irules;
    }

    /**
     * Sums the time of non-PC Driving and OnDuty records, each taken up to the instant by
     * getDurationUntil, walking from the instant's record back to the index from
     * findResetStartIndex. After adding a duty record it looks at the records before it. A
     * preceding non-off-duty, non-PC record ends that look. An off-duty or PC record starting 24
     * hours or more before the duty record's start returns the sum so far. Example: an off-duty
     * record began 30h before 2h on duty, followed by 3h driving; the result is 5h. It returns
     * zero when the week index is below the reset start index.
     */
    public final Duration findLastSegmentEnd(DateTime instant) {
        Duration sum = Duration.ZERO;
        int cycleStartIndex = this.findResetStartIndex(instant);
        int weekIndex = this.getWeekIndex(instant);
        int clipped;
        if (weekIndex >= cycleStartIndex) {
            clipped = weekIndex;

            while(true) {
                IDriverHistory seg = (IDriverHistory)this.getHistory().get(clipped);
                if (seg.isActiveDutyStatus()) {
                    EventType eventType = seg.getEventType();
                    if (!seg.isPersonalConveyance() && (eventType == EventType.Driving || eventType == EventType.OnDuty)) {
                        sum = sum.plus((ReadableDuration)seg.getDurationUntil(instant));
                        DateTime sumEnd = seg.getEventTime();
                        int j = clipped - 1;

                        while(j >= 0) {
                            IDriverHistory currentSeg = (IDriverHistory)this.getHistory().get(j);
                            if (currentSeg.isActiveDutyStatus()) {
                                if (!currentSeg.isPersonalConveyance() && !currentSeg.getEventType().isOffDuty()) {
                                    break;
                                }

                                // Measured from this off-duty record's start to the duty record's
                                // start, so it also spans every later off-duty or PC record in
                                // between; each step further back makes it longer.
                                Duration priorSegmentDuration = new Duration((ReadableInstant)currentSeg.getEventTime(), (ReadableInstant)sumEnd);
                                if (priorSegmentDuration.compareTo((ReadableDuration)Duration.standardHours(24L)) >= 0) {
                                    return sum;
                                }
                            }
                            --j;
                        }
                    }
                }

                // The downward walk includes cycleStartIndex itself and stops only here, returning
                // the whole range's sum when no 24-hour gap was found.
                if (clipped == cycleStartIndex) {
                    break;
                }

                --clipped;
            }
        }

        return sum;
    }

    /**
     * Runs the same backward search as findLastSegmentEnd. When it finds a non-PC Driving or
     * OnDuty record with 24 hours or more of off-duty or PC time before it, it returns the time
     * from getDayStart of that record's start to the instant. Example: after a 30-hour break, duty
     * starts at 06:00 on day D and the instant is 10:00 on day D+2; if getDayStart gives 00:00,
     * the result is 58 hours. With no such record between the week index and the reset start
     * index, it throws a RuntimeException instead of returning.
     */
    public final Duration calcCanDaysOnDutyWithout24OffDutyHours(DateTime instant) {
        int cycleStartIndex = this.findResetStartIndex(instant);
        int weekIndex = this.getWeekIndex(instant);
        int clipped;
        int j;
        if (weekIndex >= cycleStartIndex) {
            clipped = weekIndex;

            while(true) {
                IDriverHistory seg = (IDriverHistory)this.getHistory().get(clipped);
                if (seg.isActiveDutyStatus()) {
                    EventType eventType = seg.getEventType();
                    if (!seg.isPersonalConveyance() && (eventType == EventType.Driving || eventType == EventType.OnDuty)) {
                        DateTime sumEnd = seg.getEventTime();
                        j = clipped - 1;

                        while(j >= 0) {
                            IDriverHistory currentSeg = (IDriverHistory)this.getHistory().get(j);
                            if (currentSeg.isActiveDutyStatus()) {
                                if (!currentSeg.isPersonalConveyance() && !currentSeg.getEventType().isOffDuty()) {
                                    break;
                                }

                                Duration priorSegmentDuration = new Duration((ReadableInstant)currentSeg.getEventTime(), (ReadableInstant)sumEnd);
                                if (priorSegmentDuration.compareTo((ReadableDuration)Duration.standardHours(24L)) >= 0) {
                                    DateTime startOffDuty = this.getDayStart(sumEnd);
                                    return new Duration((ReadableInstant)startOffDuty, (ReadableInstant)instant);
                                }
                            }
                            --j;
                        }
                    }
                }

                if (clipped == cycleStartIndex) {
                    throw new RuntimeException(this.tag + " calcCanDaysOnDutyWithout24OffDutyHours");
                }

                --clipped;
            }
        }

        throw new RuntimeException(this.tag + " calcCanDaysOnDutyWithout24OffDutyHours");
    }

    /**
     * Counts whole days of long off-duty runs in a 24-day window and returns them as a Duration.
     * start24Day is the instant's day start plus one day minus 24 days, so the window covers the
     * instant's day and the 23 days before it. Each non-PC Driving, OnDuty or YardMoves record has
     * the run of off-duty and PC records before it measured from the run start, clipped to the
     * window, to the duty record's start. Only runs of 24 hours or more count, and toStandardDays
     * truncates them. Example: a 50-hour run adds 2 days, a 47-hour run adds 1, and a 20-hour run
     * adds nothing.
     */
    public final Duration recalculateLimits(DateTime instant) {
        Days offDutyDays = Days.ZERO;
        DateTime start24Day = this.getDayStart(instant).plusDays(1).minusDays(24);
        int clipped = this.getWeekIndex(instant);

        for(int j = clipped; j >= 0; --j) {
            IDriverHistory currentSeg = (IDriverHistory)this.getHistory().get(j);
            if (currentSeg.isActiveDutyStatus()) {
                // Going back, the scan ends at the first record that ends at or before the window
                // start.
                if (currentSeg.getEndTimestamp().compareTo((ReadableInstant)start24Day) <= 0) {
                    break;
                }

                EventType eventType = currentSeg.getEventType();
                if (!currentSeg.isPersonalConveyance() && (eventType == EventType.Driving || eventType == EventType.OnDuty || eventType == EventType.YardMoves)) {
                    DateTime sumEnd = currentSeg.getEventTime();
                    DateTime sumStart = currentSeg.getEventTime();

                    // Walks back over adjoining off-duty and PC records, skipping those whose
                    // isActiveDutyStatus is false. It stops at a duty record or at one ending at
                    // or before the window start. sumStart becomes the start of the earliest
                    // record accepted; if no record is accepted, it stays at the duty record's own
                    // start and the duration is zero.
                    for(int z = j - 1; z >= 0; --z) {
                        IDriverHistory priorSeg = (IDriverHistory)this.getHistory().get(z);
                        if (priorSeg.isActiveDutyStatus()) {
                            if (!priorSeg.getEventType().isOffDuty() && !priorSeg.isPersonalConveyance() || priorSeg.getEndTimestamp().compareTo((ReadableInstant)start24Day) <= 0) {
                                break;
                            }

                            sumStart = priorSeg.getEventTime();
                        }
                    }

                    // laterOf clips the run start to the window start, so a run that began before
                    // the window counts only its part inside it.
                    Duration duration = new Duration((ReadableInstant)TimeFormatter.INSTANCE.laterOf(sumStart, start24Day), (ReadableInstant)sumEnd);
                    if (duration.compareTo((ReadableDuration)Duration.standardHours(24L)) >= 0) {
                        offDutyDays = offDutyDays.plus(duration.toStandardDays());
                    }
                }
            }
        }

        Duration offDutyDuration = offDutyDays.toStandardDuration();
        return offDutyDuration;
    }

    /**
     * Makes one forward pass from findCycleStartIndex over records that start before the instant,
     * each measured by getDurationUntil(instant). Drive sums non-PC Driving, on-duty sums non-PC
     * Driving and OnDuty, and elapsed sums every record. Qualifying sleeper records can restart
     * these totals, as traced below. When getCycleSpan reports zero or less remaining, all three
     * are zero without any scan.
     */
    private final DriveOnDutyElapsed calcDriveAndDutyTotals(DateTime instant) {
        if (this.getCycleSpan(instant).getRemaining().compareTo((ReadableDuration)Duration.ZERO) <= 0) {
            return new DriveOnDutyElapsed(Duration.ZERO, Duration.ZERO, Duration.ZERO);
        } else {
            Duration driveTime = Duration.ZERO;
            Duration onDutyTime = Duration.ZERO;
            Duration elapsedTime = Duration.ZERO;
            // The last sleeper record that met the splitYellow threshold. Its duration is added to
            // the current sleeper's for the bigEnough test.
            IDriverHistory sleeperSeg = null;
            Duration prevDriveTime = Duration.ZERO;
            Duration prevOnDutyTime = Duration.ZERO;
            // Running totals as they stood, before any restart was applied, at the last sleeper
            // record that met the splitYellow threshold. They stay zero until such a record is
            // seen.
            Duration prevElapsedTime = Duration.ZERO;
            int cycleStartIndex = this.findCycleStartIndex(instant);
            int size = this.getHistory().size();

            for(int j = cycleStartIndex; j < size; ++j) {
                IDriverHistory currentSeg = (IDriverHistory)this.getHistory().get(j);
                if (currentSeg.isActiveDutyStatus()) {
                    // A record starting at or after the instant ends the pass.
                    if (currentSeg.getEventTime().compareTo((ReadableInstant)instant) >= 0) {
                        break;
                    }

                    Duration segDuration = currentSeg.getDurationUntil(instant);
                    if (currentSeg.getEventType() == EventType.Sleeper) {
                        DateTime sumEnd = currentSeg.getEventTime();
                        IDriverDaily daily = this.getDailyAt(sumEnd);
                        Duration splitYellow;
                        Duration bigSleeper;
                        // Team driving, where the daily at the sleeper's start lists team users,
                        // needs a 4-hour sleeper piece and an 8-hour combined period. Solo driving
                        // needs a 2-hour piece, and the combined period is the daily off-duty
                        // limit from the Canadian drive limits.
                        if (this.hasSplitSleeper(daily)) {
                            splitYellow = Duration.standardHours(4L);
                            bigSleeper = Duration.standardHours(8L);
                        } else {
                            splitYellow = Duration.standardHours(2L);
                            bigSleeper = daily.getDriveLimitsFor(Country.Canada).getCanDailyOffDutyLimitFor(daily);
                        }

                        // A sleeper record shorter than splitYellow gets no special handling and
                        // only adds to elapsed time.
                        if (segDuration.compareTo((ReadableDuration)splitYellow) >= 0) {
                            Duration sleeperD = sleeperSeg != null ? sleeperSeg.getDurationUntil(instant) : null;
                            if (sleeperD == null) {
                                sleeperD = Duration.ZERO;
                            }

                            // bigEnough holds when this sleeper and the previous qualifying one
                            // together reach bigSleeper. Team example: 4h + 4h = 8h qualifies, but
                            // a single 4h piece does not.
                            boolean bigEnough = sleeperD.plus((ReadableDuration)currentSeg.getDurationUntil(instant)).compareTo((ReadableDuration)bigSleeper) >= 0;
                            boolean noShiftViolation = true;

                            // Look back to the previous sleeper period for any shift violation
                            for(int z = j - 1; z >= 1; --z) {
                                IDriverHistory prevSeg = (IDriverHistory)this.getHistory().get(z);
                                if (prevSeg.isActiveDutyStatus()) {
                                    if (prevSeg.getEventType() == EventType.Sleeper) {
                                        break;
                                    }

                                    // Reads the violations already stored in each record's
                                    // getCalc(). Any Canadian shift drive, shift duty or shift
                                    // elapsed violation since the previous sleeper blocks the
                                    // restart. The loop stops at index 1, so record 0 is not
                                    // checked.
                                    for (IDriverViolation v : prevSeg.getCalc().getViolations()) {
                                        if (v.getDrivingRuleType() == DrivingRuleType.CAN_SHIFT_DRIVE_HOURS || v.getDrivingRuleType() == DrivingRuleType.CAN_SHIFT_DUTY_HOURS || v.getDrivingRuleType() == DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS) {
                                            noShiftViolation = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            Duration newDriveTime;
                            Duration newOnDutyTime;
                            Duration newElapsedTime;
                            // On a restart, each total drops what was counted up to the previous
                            // qualifying sleeper, so only time after that sleeper remains. Team
                            // example: drive 5h, sleeper 4h, drive 3h, sleeper 4h. At the second
                            // sleeper, drive becomes 8h - 5h = 3h and elapsed becomes 3h.
                            if (bigEnough & noShiftViolation) {
                                newDriveTime = driveTime.minus((ReadableDuration)prevDriveTime);
                                newOnDutyTime = onDutyTime.minus((ReadableDuration)prevOnDutyTime);
                                newElapsedTime = elapsedTime.minus((ReadableDuration)prevElapsedTime);
                            } else {
                                newDriveTime = driveTime;
                                newOnDutyTime = onDutyTime;
                                newElapsedTime = elapsedTime;
                            }

                            // Snapshot of the running totals before this sleeper's restart; the
                            // next qualifying sleeper subtracts it.
                            prevDriveTime = driveTime;
                            prevOnDutyTime = onDutyTime;
                            prevElapsedTime = elapsedTime;
                            driveTime = newDriveTime;
                            onDutyTime = newOnDutyTime;
                            // Subtracting segDuration here cancels the elapsed addition at the end
                            // of this iteration, so a qualifying sleeper's own time never counts
                            // as elapsed.
                            elapsedTime = newElapsedTime.minus((ReadableDuration)segDuration);
                            sleeperSeg = currentSeg;
                        }
                    }

                    if (currentSeg.getEventType() == EventType.Driving && !currentSeg.isPersonalConveyance()) {
                        driveTime = driveTime.plus((ReadableDuration)segDuration);
                    }

                    // On-duty time includes driving time, so it is never less than drive time
                    // within one pass.
                    if (!currentSeg.isPersonalConveyance() && (currentSeg.getEventType() == EventType.Driving || currentSeg.getEventType() == EventType.OnDuty)) {
                        onDutyTime = onDutyTime.plus((ReadableDuration)segDuration);
                    }

                    // Elapsed takes every record in the pass, including off-duty and PC ones.
                    elapsedTime = elapsedTime.plus((ReadableDuration)segDuration);
                }
            }

            return new DriveOnDutyElapsed(driveTime, onDutyTime, elapsedTime);
        }
    }

    @Override
    public TriSpan getDriveSpan(DateTime instant, IDriverDaily daily) {
        // The drive limit comes from the daily at the current cycle's start, returned by
        // getAsphaltBreakSpan, through getShiftDriveLimitAdjusted; the passed daily is used only
        // as its fallback. The driven time comes from a full calcDriveAndDutyTotals pass.
        IDriverDaily start = this.getAsphaltBreakSpan(instant, daily);
        Duration maxDrive = start.getDriveLimitsFor(Country.Canada).getShiftDriveLimitAdjusted(start);
        Duration val = this.calcDriveTime(instant);
        return new TriSpan(maxDrive, val);
    }

    @Override
    public TriSpan getOnDutySpan(DateTime instant, IDriverDaily daily) {
        // Unlike the drive and elapsed spans, the on-duty limit comes from the daily passed in,
        // not from the daily at the cycle start.
        Duration onDutyTime = this.calcOnDutyTime(instant);
        Duration maxDuty = daily.getDriveLimitsFor(Country.Canada).getShiftDutyLimitFor(daily);
        return new TriSpan(maxDuty, onDutyTime);
    }

    @Override
    public TriSpan getOffDutySpan(DateTime instant, IDriverDaily daily) {
        // Pairs the shift elapsed limit, read from the daily at the cycle start, with elapsed time
        // since the cycle start or the last sleeper restart.
        IDriverDaily start = this.getAsphaltBreakSpan(instant, daily);
        Duration maxOffDuty = start.getDriveLimitsFor(Country.Canada).getShiftElapsedLimitFor(start);
        Duration time = this.calcElapsedTime(instant);
        return new TriSpan(maxOffDuty, time);
    }

    @Override
    public TriSpan getSleeperSpan(DateTime instant, IDriverDaily daily) {
        // No sleeper limit is applied here: the span pairs TimeFormatter's maximum duration with
        // zero time used.
        Duration max = TimeFormatter.INSTANCE.getMaxDuration();
        Duration time = Duration.ZERO;
        return new TriSpan(max, time);
    }

    public final TriSpan recalculateViolations(DateTime instant) {
        // Measures from the end of the last valid Alberta break, found by findLastBreakEnd, to the
        // instant, against a fixed 6-hour total. Example: a break ending at 08:00 and an instant
        // of 12:30 give 4h30m of the 6h. The Joda Interval constructor throws if the break end is
        // after the instant.
        DateTime lastBreakEnd= this.findLastBreakEnd(instant);
        Interval timeSinceLastBreakInterval = new Interval((ReadableInstant)lastBreakEnd, (ReadableInstant)instant);
        Duration timeSinceLastBreak = timeSinceLastBreakInterval.toDuration();
        Duration total = Duration.standardHours(6L);
        return new TriSpan(total, timeSinceLastBreak);
    }

    /**
     * Splits the cycle's records into driving stretches of consecutive Driving records and break
     * stretches of any other records. A break is valid for Alberta at 30 minutes or more, or at 10
     * minutes or more when the driving stretch before it lasted 4 hours or less. It returns the
     * end of the last valid break, or the cycle start record's time when there is none. Example: a
     * 15-minute stop after 3h of driving is valid, but the same stop after 5h is not.
     */
    private final DateTime findLastBreakEnd(DateTime instant) {
        int cycleStartIndex = this.findCycleStartIndex(instant);
        ArrayList albertaValidBreaks = new ArrayList();
        DateTime currDrivingStart = ((IDriverHistory)this.getHistory().get(cycleStartIndex)).getEventTime();
        // Both stretch starts begin at the cycle start record, so a cycle that opens with a break
        // measures that break from there.
        DateTime currOffDutyStart = ((IDriverHistory)this.getHistory().get(cycleStartIndex)).getEventTime();
        // Zero-length until the first driving stretch ends, so it passes the 4-hour test; the
        // first break still needs 10 minutes.
        Interval currentYellowPeriod = new Interval(0L, 0L);
        Interval currentOffDutyPeriod;
        Duration halfHour = Duration.standardMinutes(30L);
        Duration tenMinutes = Duration.standardMinutes(10L);
        Duration fourHours = Duration.standardHours(4L);
        // Closed events of the cycle longer than a minute that start before the instant
        Iterator iterator = kotlin.sequences.SequencesKt.takeWhile(kotlin.sequences.SequencesKt.filter(kotlin.sequences.SequencesKt.filter(kotlin.collections.CollectionsKt.asSequence((Iterable)kotlin.collections.CollectionsKt.slice(this.getHistory(), kotlin.ranges.RangesKt.until(cycleStartIndex, this.getHistory().size()))), (kotlin.jvm.functions.Function1)ActiveHistoryPredicate.INSTANCE), (kotlin.jvm.functions.Function1)(new LongEventPredicate(instant))), (kotlin.jvm.functions.Function1)(new EventBeforeTimePredicate(instant))).iterator();
        IDriverHistory lastEvent = null;
        // True while inside a driving stretch and false while inside a break. It starts false, so
        // records before any driving form the first break.
        boolean lastEventHasBeenProcessed = false;

        while(iterator.hasNext()) {
            IDriverHistory seg = (IDriverHistory)iterator.next();
            lastEvent = seg;
            // Only the first Driving record after a break, or the first non-Driving record after
            // driving, changes state; every other record continues the current stretch.
            if (!lastEventHasBeenProcessed || seg.getEventType() == EventType.Driving) {
                if (!lastEventHasBeenProcessed && seg.getEventType() == EventType.Driving) {
                    currDrivingStart = seg.getEventTime();
                    // A driving stretch begins, so the break just ended runs from its first
                    // record's start to this Driving record's start.
                    currentOffDutyPeriod = new Interval((ReadableInstant)currOffDutyStart, (ReadableInstant)seg.getEventTime());
                    if (currentOffDutyPeriod.toDuration().compareTo((ReadableDuration)halfHour) >= 0 || currentOffDutyPeriod.toDuration().compareTo((ReadableDuration)tenMinutes) >= 0 && currentYellowPeriod.toDuration().compareTo((ReadableDuration)fourHours) <= 0) {
                        albertaValidBreaks.add(currentOffDutyPeriod);
                    }
                    lastEventHasBeenProcessed = true;
                }
            } else {
                // A break begins, and the driving stretch just ended is kept for the 4-hour test.
                currOffDutyStart = seg.getEventTime();
                currentYellowPeriod = new Interval((ReadableInstant)currDrivingStart, (ReadableInstant)seg.getEventTime());
                lastEventHasBeenProcessed = false;
            }
        }

        // A break still under way at the instant is measured up to the instant.
        if (!lastEventHasBeenProcessed) {
            if (lastEvent.getEventType() != EventType.Driving) {
                currentOffDutyPeriod = new Interval((ReadableInstant)currOffDutyStart, (ReadableInstant)instant);
                if (currentOffDutyPeriod.toDuration().compareTo((ReadableDuration)halfHour) >= 0 || currentOffDutyPeriod.toDuration().compareTo((ReadableDuration)tenMinutes) >= 0 && currentYellowPeriod.toDuration().compareTo((ReadableDuration)fourHours) <= 0) {
                    albertaValidBreaks.add(currentOffDutyPeriod);
                }
            }
        }

        DateTime lastBreakEnd =!albertaValidBreaks.isEmpty() ? (DateTime)((Interval)albertaValidBreaks.get(albertaValidBreaks.size() - 1)).getEnd() : ((IDriverHistory)this.getHistory().get(cycleStartIndex)).getEventTime();
        return lastBreakEnd;
    }

    @Override
    public TriSpan getAvailableSpan(DateTime instant) {
        return this.calcOffDutySpanAfter(instant);
    }

    @Override
    public TriSpan getCycleSpan(DateTime instant) {
        return this.calcOffDutySpanBefore(instant);
    }

    /**
     * Returns the daily in force at the start time of the record at findCycleStartIndex, so shift
     * limits follow the day the cycle began. It returns defaultDaily instead when the cycle span
     * has nothing remaining, when no record exists at that index, or when getDailyAt finds no
     * daily.
     */
    public IDriverDaily getAsphaltBreakSpan(DateTime instant, IDriverDaily defaultDaily) {
        if (this.getCycleSpan(instant).getRemaining().compareTo((ReadableDuration)Duration.ZERO) <= 0) {
            return defaultDaily;
        } else {
            int cycleStartIndex = this.findCycleStartIndex(instant);
            IDriverHistory cycleStartEvent = (IDriverHistory)kotlin.collections.CollectionsKt.getOrNull(this.getHistory(), cycleStartIndex);
            IDriverDaily result;
            if (cycleStartEvent != null) {
                DateTime content = cycleStartEvent.getEventTime();
                IDriverDaily content1 = this.getDailyAt(content);
                result = content1 != null ? content1 : defaultDaily;
            } else {
                result = defaultDaily;
            }

            return result;
        }
    }

    /**
     * Sums non-PC Driving time inside the window from beginOfDay to the instant by overlapping
     * each record's span with the window. Joda's overlap returns null for records outside the
     * window, and those add nothing. Example: driving from 05:00 to 09:00 with the window starting
     * at 06:00 adds 3h. The Interval constructor throws if the instant is before beginOfDay.
     */
    public final Duration calcDrivingTimeInRange(DateTime beginOfDay, DateTime instant) {
        Interval timeWindow = new Interval((ReadableInstant)beginOfDay, (ReadableInstant)instant);
        int cycleStartIndex = this.getDayOffset(beginOfDay);
        int cycleEndIndex = this.getWeekIndex(instant);

        // Widens the start index backward while the previous record has isActiveDutyStatus false
        // or starts at or before beginOfDay. A record that began before the window and runs into
        // it is therefore included, and overlap does the clipping later.
        while(cycleStartIndex - 1 >= 0 && (!((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).getEventTime().compareTo((ReadableInstant)beginOfDay) <= 0)) {
            --cycleStartIndex;
        }

        // Widens the end index forward while the next record has isActiveDutyStatus false or ends
        // at or after the instant.
        while(cycleEndIndex + 1 < this.getHistory().size() && (!((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).getEndTimestamp().compareTo((ReadableInstant)instant) >= 0)) {
            ++cycleEndIndex;
        }

        Duration sum = Duration.ZERO;
        Iterable range = (Iterable)kotlin.collections.CollectionsKt.slice(this.getHistory(), new kotlin.ranges.IntRange(cycleStartIndex, cycleEndIndex));
        // Keeps only records whose isActiveDutyStatus is true before summing.
        Collection closedHistory = (Collection)(new ArrayList());
        Iterator rangeIterator = range.iterator();

        Object element;
        while(rangeIterator.hasNext()) {
            element = rangeIterator.next();
            if (((IDriverHistory)element).isActiveDutyStatus()) {
                closedHistory.add(element);
            }
        }

        Iterator closedIterator = ((List)closedHistory).iterator();

        while(closedIterator.hasNext()) {
            element = closedIterator.next();
            IDriverHistory it = (IDriverHistory)element;
            if (it.getEventType() == EventType.Driving && !it.isPersonalConveyance()) {
                Interval segmentInRange = timeWindow.overlap((ReadableInterval)(new Interval((ReadableInstant)it.getEventTime(), (ReadableInstant)it.getEndTimestamp())));
                if (segmentInRange != null) {
                    sum = sum.plus((ReadableDuration)segmentInRange.toDuration());
                }
            }
        }

        return sum;
    }

    /**
     * Uses the same index widening and overlap clipping as calcDrivingTimeInRange, but sums non-PC
     * Driving, OnDuty and YardMoves records. Example: on duty from 07:00 to 08:00, then driving to
     * 11:00, all inside the window, gives 4h.
     */
    public final Duration calcOnDutyTimeInRange(DateTime beginOfDay, DateTime instant) {
        Interval timeWindow = new Interval((ReadableInstant)beginOfDay, (ReadableInstant)instant);
        int cycleStartIndex = this.getDayOffset(beginOfDay);
        int cycleEndIndex = this.getWeekIndex(instant);

        while(cycleStartIndex - 1 >= 0 && (!((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).getEventTime().compareTo((ReadableInstant)beginOfDay) <= 0)) {
            --cycleStartIndex;
        }

        while(cycleEndIndex + 1 < this.getHistory().size() && (!((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).getEndTimestamp().compareTo((ReadableInstant)instant) >= 0)) {
            ++cycleEndIndex;
        }

        Duration sum = Duration.ZERO;
        Iterable range = (Iterable)kotlin.collections.CollectionsKt.slice(this.getHistory(), new kotlin.ranges.IntRange(cycleStartIndex, cycleEndIndex));
        Collection closedHistory = (Collection)(new ArrayList());
        Iterator rangeIterator = range.iterator();

        Object element;
        while(rangeIterator.hasNext()) {
            element = rangeIterator.next();
            if (((IDriverHistory)element).isActiveDutyStatus()) {
                closedHistory.add(element);
            }
        }

        Iterator closedIterator = ((List)closedHistory).iterator();

        while(closedIterator.hasNext()) {
            element = closedIterator.next();
            IDriverHistory it = (IDriverHistory)element;
            if (!it.isPersonalConveyance() && (it.getEventType() == EventType.Driving || it.getEventType() == EventType.OnDuty || it.getEventType() == EventType.YardMoves)) {
                Interval segmentInRange = timeWindow.overlap((ReadableInterval)(new Interval((ReadableInstant)it.getEventTime(), (ReadableInstant)it.getEndTimestamp())));
                if (segmentInRange != null) {
                    sum = sum.plus((ReadableDuration)segmentInRange.toDuration());
                }
            }
        }

        return sum;
    }

    /**
     * Sums off-duty and PC time inside the window from beginOfDay to the instant. A record's
     * clipped part counts only when it is 30 minutes or longer. Example: a 20-minute and a
     * 45-minute off-duty record in the window give 45 minutes. Each record is tested on its own,
     * so two adjoining 20-minute records add nothing.
     */
    public final Duration calcOffDutyBreakTime(DateTime beginOfDay, DateTime instant) {
        Interval timeWindow = new Interval((ReadableInstant)beginOfDay, (ReadableInstant)instant);
        int cycleStartIndex = this.getDayOffset(beginOfDay);
        int cycleEndIndex = this.getWeekIndex(instant);

        while(cycleStartIndex - 1 >= 0 && (!((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleStartIndex - 1)).getEventTime().compareTo((ReadableInstant)beginOfDay) <= 0)) {
            --cycleStartIndex;
        }

        while(cycleEndIndex + 1 < this.getHistory().size() && (!((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(cycleEndIndex + 1)).getEndTimestamp().compareTo((ReadableInstant)instant) >= 0)) {
            ++cycleEndIndex;
        }

        IDriverHistory prevHist;
        // Moves the start index back to a record whose isActiveDutyStatus is true.
        for(prevHist = (IDriverHistory)this.getHistory().get(cycleStartIndex); !prevHist.isActiveDutyStatus(); prevHist = (IDriverHistory)this.getHistory().get(cycleStartIndex)) {
            --cycleStartIndex;
        }

        Duration sum = Duration.ZERO;
        int i;
        if (cycleStartIndex <= cycleEndIndex) {
            i = cycleStartIndex;

            IDriverHistory it;
            while(true) {
                it = (IDriverHistory)this.getHistory().get(i);
                if (it.isActiveDutyStatus() && (it.getEventType().isOffDuty() || it.isPersonalConveyance())) {
                    Interval segmentInRange = timeWindow.overlap((ReadableInterval)(new Interval((ReadableInstant)it.getEventTime(), (ReadableInstant)it.getEndTimestamp())));
                    if (segmentInRange != null && segmentInRange.toDuration().compareTo((ReadableDuration)Duration.standardMinutes(30L)) >= 0) {
                        sum = sum.plus((ReadableDuration)segmentInRange.toDuration());
                    }
                }

                if (i == cycleEndIndex) {
                    break;
                }

                ++i;
            }
        }

        return sum;
    }

    /**
     * Finds the longest off-duty stretch between beginOfDay and endOfDay by scanning back from the
     * record at endOfDay and keeping the longest candidate in core. A candidate is any record
     * other than non-PC Driving or OnDuty. It is extended back over adjoining off-duty, PC or
     * non-active records, and clipped to beginOfDay at its start and to the current core's end at
     * its end. Example: off duty 00:00-02:00, driving 02:00-10:00, then off duty from 10:00 past
     * an endOfDay of 24:00 gives 14h.
     */
    public final Duration calcLongestOffDutyInRange(DateTime beginOfDay, DateTime endOfDay) {
        int endIndex = this.getWeekIndex(endOfDay);

        IDriverHistory prevHist;
        for(prevHist = (IDriverHistory)this.getHistory().get(endIndex); !prevHist.isActiveDutyStatus(); prevHist = (IDriverHistory)this.getHistory().get(endIndex)) {
            --endIndex;
        }

        // If the last record is on-duty or driving, the zero-length starting core sits at its
        // start. Otherwise it sits at the earlier of that record's end and endOfDay, which then
        // clips the end of the first candidate.
        DateTime coreStart = !prevHist.getEventType().isOffDuty() && !prevHist.isPersonalConveyance() ? prevHist.getEventTime() : TimeFormatter.INSTANCE.earlierOf(prevHist.getEndTimestamp(), endOfDay);
        Interval core = new Interval((ReadableInstant)coreStart, (ReadableInstant)coreStart);

        for(int k = endIndex; k >= 0; --k) {
            IDriverHistory it = (IDriverHistory)this.getHistory().get(k);
            if (it.isActiveDutyStatus()) {
                EventType eventType = it.getEventType();
                // Going back, the scan ends at the first record that ends before beginOfDay or
                // starts after endOfDay.
                if (it.getEndTimestamp().compareTo((ReadableInstant)beginOfDay) < 0 || it.getEventTime().compareTo((ReadableInstant)endOfDay) > 0) {
                    break;
                }

                if (it.isPersonalConveyance() || eventType != EventType.Driving && eventType != EventType.OnDuty) {
                    DateTime offDutyEnd = TimeFormatter.INSTANCE.earlierOf(it.getEndTimestamp(), core.getEnd());
                    Interval offDuty = new Interval((ReadableInstant)TimeFormatter.INSTANCE.laterOf(it.getEventTime(), beginOfDay), (ReadableInstant)offDutyEnd);
                    IDriverHistory maxOffDuty = (IDriverHistory)this.getHistory().get(k);
                    int priorIndex = k;

                    // Extend the off-duty interval back over the adjoining off-duty records
                    while(priorIndex > 0 && maxOffDuty.getEndTimestamp().compareTo((ReadableInstant)beginOfDay) >= 0 && (maxOffDuty.getEventType().isOffDuty() || !maxOffDuty.isActiveDutyStatus() || maxOffDuty.isPersonalConveyance())) {
                        if (maxOffDuty.isActiveDutyStatus()) {
                            // Each accepted record moves the candidate's start back to its own
                            // start, clipped to beginOfDay; the end stays where the candidate
                            // began.
                            offDuty = new Interval((ReadableInstant)TimeFormatter.INSTANCE.laterOf(maxOffDuty.getEventTime(), beginOfDay), (ReadableInstant)TimeFormatter.INSTANCE.earlierOf(it.getEndTimestamp(), offDutyEnd));
                        }

                        --priorIndex;
                        maxOffDuty = (IDriverHistory)this.getHistory().get(priorIndex);
                    }

                    // Only a strictly longer stretch replaces core, so on a tie the later stretch
                    // in time, found first, is kept.
                    if (core.toDuration().compareTo((ReadableDuration)offDuty.toDuration()) < 0) {
                        core = offDuty;
                    }
                }
            }
        }

        Duration longest = core.toDuration();
        return longest;
    }

    /**
     * Off-duty time in the day window, measured with calcOffDutyTimeWithReset using
     * coreOffDutyHours (8 hours) as the amount a long run must pass first.
     */
    public final Duration calcCoreOffDutyTime(DateTime beginOfDay, DateTime instant) {
        return this.calcOffDutyTimeWithReset(beginOfDay, instant, this.coreOffDutyHours);
    }

    /**
     * For each off-duty or PC record between the widened indexes, finds the whole run of adjoining
     * off-duty, PC and non-active records around it. A run of at least amountOffDuty counts its
     * time after the first amountOffDuty, clipped to dayEnd. A shorter run counts its part inside
     * the day. A part is added only when its overlap with the day is 30 minutes or more. Example
     * with 8 hours: a run from 20:00 to 09:00, in a day starting 00:00, counts 04:00 to 09:00,
     * which is 5 hours.
     */
    private final Duration calcOffDutyTimeWithReset(DateTime dayStart, DateTime dayEnd, Duration amountOffDuty) {
        DateTime dayStart24 = dayStart;
        DateTime dayEnd24 = dayEnd;
        Interval dayInterval = new Interval((ReadableInstant)dayStart, (ReadableInstant)dayEnd);
        int jan29Index = this.getDayOffset(dayStart);
        int jan30Index = this.getWeekIndex(dayEnd);

        // Same backward and forward index widening as calcDrivingTimeInRange, around dayStart and
        // dayEnd.
        while(jan29Index - 1 >= 0 && (!((IDriverHistory)this.getHistory().get(jan29Index - 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(jan29Index - 1)).getEventTime().compareTo((ReadableInstant)dayStart24) <= 0)) {
            --jan29Index;
        }

        while(jan30Index + 1 < this.getHistory().size() && (!((IDriverHistory)this.getHistory().get(jan30Index + 1)).isActiveDutyStatus() || ((IDriverHistory)this.getHistory().get(jan30Index + 1)).getEndTimestamp().compareTo((ReadableInstant)dayEnd24) >= 0)) {
            ++jan30Index;
        }

        Duration sum = Duration.ZERO;
        int i;
        if (jan29Index <= jan30Index) {
            i = jan29Index;

            IDriverHistory seg;
            while(true) {
                seg = (IDriverHistory)this.getHistory().get(i);
                if (seg.isActiveDutyStatus() && (seg.getEventType().isOffDuty() || seg.isPersonalConveyance())) {
                    IDriverHistory beforeSeg = seg;

                    int offDutyStartTime;
                    // Walks back to the first record of the run. beforeSeg is read before the
                    // index decrements, so it trails one step and ends on the earliest record that
                    // passed the test.
                    for(offDutyStartTime = i; offDutyStartTime >= 0 && (((IDriverHistory)this.getHistory().get(offDutyStartTime)).getEventType().isOffDuty() || ((IDriverHistory)this.getHistory().get(offDutyStartTime)).isPersonalConveyance() || !beforeSeg.isActiveDutyStatus()); beforeSeg = (IDriverHistory)this.getHistory().get(offDutyStartTime--)) {
                        ;
                    }

                    DateTime offDutyStart = beforeSeg.getEventTime();
                    IDriverHistory afterSeg = seg;

                    // Walks forward the same way. afterSeg ends on the last record of the run, and
                    // its end timestamp closes the run.
                    for(offDutyStartTime = i; offDutyStartTime < this.getHistory().size() && (((IDriverHistory)this.getHistory().get(offDutyStartTime)).getEventType().isOffDuty() || ((IDriverHistory)this.getHistory().get(offDutyStartTime)).isPersonalConveyance() || !afterSeg.isActiveDutyStatus()); afterSeg = (IDriverHistory)this.getHistory().get(offDutyStartTime++)) {
                        ;
                    }

                    DateTime offDutyEndTime = afterSeg.getEndTimestamp();
                    Interval offDutyInterval = new Interval((ReadableInstant)offDutyStart, (ReadableInstant)offDutyEndTime);
                    Interval fragmentedOnGoingOffDutyBefore = new Interval(0L,0L);
                    Interval fragmentedOnGoingOffDutyAfter;
                    if (offDutyInterval.toDuration().compareTo((ReadableDuration)amountOffDuty) >= 0) {
                        DateTime before = offDutyInterval.getStart().plus((ReadableDuration)amountOffDuty);
                        DateTime after = TimeFormatter.INSTANCE.earlierOf(offDutyInterval.getEnd(), dayEnd24);
                        fragmentedOnGoingOffDutyAfter = new Interval((ReadableInstant)before, (ReadableInstant)TimeFormatter.INSTANCE.laterOf(before, after));
                        DateTime fragmentStart = offDutyInterval.getStart();
                        DateTime fragmentEnd = TimeFormatter.INSTANCE.earlierOf(offDutyInterval.getEnd().minus((ReadableDuration)amountOffDuty), dayStart24);
                        fragmentedOnGoingOffDutyBefore = new Interval((ReadableInstant)fragmentStart, (ReadableInstant)TimeFormatter.INSTANCE.laterOf(fragmentStart, fragmentEnd));
                    } else {
                        DateTime fragmentStart = TimeFormatter.INSTANCE.laterOf(offDutyInterval.getStart(), dayStart24);
                        DateTime fragmentEnd = TimeFormatter.INSTANCE.earlierOf(offDutyInterval.getEnd(), dayEnd24);
                        fragmentedOnGoingOffDutyAfter = new Interval((ReadableInstant)fragmentStart, (ReadableInstant)TimeFormatter.INSTANCE.laterOf(fragmentStart, fragmentEnd));
                    }

                    Interval beforeOverlapInDay = dayInterval.overlap((ReadableInterval)fragmentedOnGoingOffDutyAfter);
                    // Parts whose overlap with the day is shorter than 30 minutes add nothing.
                    if (beforeOverlapInDay != null && beforeOverlapInDay.toDuration().compareTo((ReadableDuration)Duration.standardMinutes(30L)) >= 0) {
                        sum = sum.plus((ReadableDuration)beforeOverlapInDay.toDuration());
                    }

                    Interval afterOverlapInDay = dayInterval.overlap((ReadableInterval)fragmentedOnGoingOffDutyBefore);
                    if (afterOverlapInDay != null && afterOverlapInDay.toDuration().compareTo((ReadableDuration)Duration.standardMinutes(30L)) >= 0) {
                        sum = sum.plus((ReadableDuration)afterOverlapInDay.toDuration());
                    }
                }

                if (i == jan30Index) {
                    break;
                }

                ++i;
            }
        }

        return sum;
    }

    /**
     * Each of these three accessors reruns the whole calcDriveAndDutyTotals pass.
     */
    public final Duration calcDriveTime(DateTime time) {
        return this.calcDriveAndDutyTotals(time).getDrive();
    }

    private final Duration calcOnDutyTime(DateTime time) {
        return this.calcDriveAndDutyTotals(time).getOnDuty();
    }

    private final Duration calcElapsedTime(DateTime time) {
        return this.calcDriveAndDutyTotals(time).getElapsed();
    }

    /**
     * True when the daily lists any team users; calcDriveAndDutyTotals then uses the 4-hour and
     * 8-hour team sleeper thresholds.
     */
    private final boolean hasSplitSleeper(IDriverDaily daily) {
        return !((Collection)daily.getTeamUsers()).isEmpty();
    }

    /**
     * Off-duty time since the last duty record, against the cycle reset duration. It is zero when
     * the last closed record at the instant is on duty or driving.
     */
    private final TriSpan calcOffDutySpanBefore(DateTime instant) {
        int dayIndex = this.getDayOffset(instant);
        IDriverHistory seg = (IDriverHistory)this.getHistory().get(dayIndex);
        // Steps back over open records (a remark, say) to the last closed one.
        while(!seg.isActiveDutyStatus()) seg = (IDriverHistory)this.getHistory().get(--dayIndex);
        IDriverDaily daily = this.getDailyAt(instant);
        Duration maxOffDutyRow = daily.getDriveLimitsFor(Country.Canada).getCanShiftResetLimit();
        // The limit is the Canadian shift reset limit from the daily at the instant.
        if (!seg.isPersonalConveyance() && (seg.getEventType() == EventType.OnDuty || seg.getEventType() == EventType.Driving)) {
            return new TriSpan(maxOffDutyRow, Duration.ZERO);
        } else {
            // Walks back over OffDuty, Sleeper and PC records, skipping those with
            // isActiveDutyStatus false, so seg ends as the first record of the current off-duty
            // run. Unlike calcOffDutySpanAfter, the off-duty types are tested by name rather than
            // by isOffDuty. Example: off duty from 20:00 and sleeper from 22:00 give 10 hours at
            // 06:00.
            while(dayIndex >= 0) {
                IDriverHistory prevSeg = (IDriverHistory)this.getHistory().get(dayIndex);
                if (!prevSeg.isActiveDutyStatus()) {
                    --dayIndex;
                } else {
                    EventType prevEventType = prevSeg.getEventType();
                    if (prevEventType != EventType.OffDuty && prevEventType != EventType.Sleeper && !prevSeg.isPersonalConveyance()) {
                        break;
                    }

                    seg = prevSeg;
                    --dayIndex;
                }
            }

            Duration offDutyTime = new Duration((ReadableInstant)seg.getEventTime(), (ReadableInstant)instant);
            return new TriSpan(maxOffDutyRow, offDutyTime);
        }
    }

    /**
     * Measures the current off-duty run's length up to the instant, like calcOffDutySpanBefore,
     * but against the limit from getCycleResetLimitFor and recognising off-duty records through
     * isOffDuty. It is zero when the last record at the instant is non-PC OnDuty or Driving.
     */
    private final TriSpan calcOffDutySpanAfter(DateTime instant) {
        int dayIndex = this.getDayOffset(instant);
        IDriverHistory seg;

        for(seg = (IDriverHistory)this.getHistory().get(dayIndex); !seg.isActiveDutyStatus(); seg = (IDriverHistory)this.getHistory().get(dayIndex)) {
            --dayIndex;
        }

        IDriverDaily daily = this.getDailyAt(instant);
        Duration maxOffDutyRow = daily.getDriveLimitsFor(Country.Canada).getCycleResetLimitFor(daily);
        if (!seg.isPersonalConveyance() && (seg.getEventType() == EventType.OnDuty || seg.getEventType() == EventType.Driving)) {
            return new TriSpan(maxOffDutyRow, Duration.ZERO);
        } else {
            while(dayIndex >= 0) {
                IDriverHistory prevSeg = (IDriverHistory)this.getHistory().get(dayIndex);
                if (!prevSeg.isActiveDutyStatus()) {
                    --dayIndex;
                } else {
                    if (!prevSeg.getEventType().isOffDuty() && !prevSeg.isPersonalConveyance()) {
                        break;
                    }

                    seg = prevSeg;
                    --dayIndex;
                }
            }

            Duration offDutyTime = new Duration((ReadableInstant)seg.getEventTime(), (ReadableInstant)instant);
            return new TriSpan(maxOffDutyRow, offDutyTime);
        }
    }

    /**
     * Returns the index of the latest non-PC Driving or OnDuty record, at or before the instant's
     * record, whose preceding off-duty and PC time reaches the Canadian shift reset limit. It
     * returns 0 when no such record is found, and index 0 is never itself a candidate. Example:
     * with a 10-hour limit and getElapsed giving zero, a driving record after 6h and 5h off-duty
     * records returns its index once the sum reaches 11h.
     */
    private final int findCycleStartIndex(DateTime instant) {
        Duration maxDriveOrDutyLimit = this.getDailyAt(instant).getDriveLimitsFor(Country.Canada).getCanShiftResetLimit();

        for(int j = this.getDayOffset(instant); j > 0; --j) {
            IDriverHistory seg = (IDriverHistory)this.getHistory().get(j);
            if (seg.isActiveDutyStatus() && !seg.isPersonalConveyance() && (seg.getEventType() == EventType.Driving || seg.getEventType() == EventType.OnDuty)) {
                Duration offDutyTimeSoFar = Duration.ZERO;
                int precedingIndex = j - 1;
                IDriverHistory precedingSeg = (IDriverHistory)this.getHistory().get(precedingIndex);

                // Sum the off-duty time right before this on-duty record until it reaches the reset
                while(!precedingSeg.isActiveDutyStatus() || precedingSeg.getEventType().isOffDuty() || precedingSeg.isPersonalConveyance()) {
                    if (!precedingSeg.isActiveDutyStatus()) {
                        // Reaching index 0 ends the walk, so it never reads index -1.
                        if (precedingIndex == 0) break;
                        --precedingIndex;
                        precedingSeg = (IDriverHistory)this.getHistory().get(precedingIndex);
                        continue;
                    }

                    // Each preceding record adds its span from its start to the earlier of its end
                    // and the instant, plus its getElapsed(). The first sum to reach the limit
                    // returns j.
                    offDutyTimeSoFar = offDutyTimeSoFar.plus((ReadableDuration)(new Duration((ReadableInstant)precedingSeg.getEventTime(), (ReadableInstant)TimeFormatter.INSTANCE.earlierOf(precedingSeg.getEndTimestamp(), instant)))).plus((ReadableDuration)precedingSeg.getElapsed());
                    if (offDutyTimeSoFar.compareTo((ReadableDuration)maxDriveOrDutyLimit) >= 0) {
                        return j;
                    }

                    if (precedingIndex == 0) break;
                    --precedingIndex;
                    precedingSeg = (IDriverHistory)this.getHistory().get(precedingIndex);
                }
            }
        }

        return 0;
    }

    /**
     * Passes the preferences, daily cache, history and Canada to BaseHosAlgorithm, then sets the
     * exception tag and the 8-hour and 10-hour durations.
     */
    public CanadaHosCalculator(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHistory> historyList) {
        super(userPrefs, driverDailyCache, historyList, Country.Canada);
        this.tag = CanadaHosCalculator.class.getSimpleName();
        this.coreOffDutyHours = Duration.standardHours(8L);
        this.tenHourLimit = Duration.standardHours(10L);
    }
}
