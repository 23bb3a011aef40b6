/*
 * Calculates US hours-of-service spans from a driver's event history: each span method returns a
 * TriSpan pairing a limit from a daily's US drive limits with the time used at an instant. Drive
 * and elapsed totals start at the last reset row found by recalculateViolations and walk forward;
 * property cargo uses calcPropertyCarrierTotals, which pairs split-rest blocks recorded by
 * findLastSegmentEnd and sumElapsedDuration, and other cargo uses recalculateLimits. Break,
 * availability and cycle spans instead walk backward from getDayOffset. Forward walks stop at the
 * first row at or after the instant, so they rely on the inherited history list being ordered by
 * event time.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.drivingrules.BreakDriveHoursRule;
import com.solnonia.hos.drivingrules.CycleDutyHoursRule;
import com.solnonia.hos.drivingrules.ShiftDriveHoursRule;
import com.solnonia.hos.drivingrules.ShiftElapsedHoursRule;
import com.solnonia.hos.model.IDriveLimits;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDrivingRule;
import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Inherited getHistory, getDailyAt and getDayOffset supply the shared row list, the daily record
 * in force at an instant, and the index of the row in force at an instant.
 */
public final class UsaHosCalculator extends BaseHosAlgorithm {
    private final String tag = UsaHosCalculator.class.getSimpleName();
    /**
     * The country is fixed to USA for the base algorithm.
     */
    public UsaHosCalculator(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHistory> hosList) {
        super(userPrefs, driverDailyCache, hosList, Country.USA);
    }

    @Override
    protected IDrivingRule[] getRules(IDriverDaily daily) {
        return new IDrivingRule[]{
            new BreakDriveHoursRule(this),
            new ShiftDriveHoursRule(this),
            new ShiftElapsedHoursRule(this),
            new CycleDutyHoursRule(this),
        };
    }

    // Maps each qualifying rest row to the kind of rest block it starts and the off-duty time around it.
    private final Map<IDriverHistory, SleeperTypeAndDur> findLastSegmentEnd(DateTime time) {
        int iha;
        IDriverHistory row;
        Map<IDriverHistory, SleeperTypeAndDur> sleepers = new HashMap<>();
        // Scanning starts at the last reset row, so blocks before the most recent full reset are
        // never mapped.
        iha = recalculateViolations(time);
        IDriverDaily driverDaily;
        Duration duration;
        Duration tdur;


        // Stops at the first row at or after time, which relies on rows being ordered by event
        // time.
        for (int i = iha; i < this.getHistory().size() && (row = this.getHistory().get(i)).getEventTime().compareTo(time) < 0; ++i) {
            if(!row.isActiveDutyStatus())
                continue;
            EventType rowet = row.getEventType();
            // Rest rows here are sleeper, off duty or personal use, waiting at site, or personal
            // conveyance; duty rows never start an entry.
            if(rowet == EventType.Sleeper || rowet.isOffDutyOrPersonalUse() || rowet == EventType.WaitingAtSite || row.isPersonalConveyance()) {

                // Limits come from the daily in force at time, not at the row, so every block in
                // one call is judged against the same limits.
                driverDaily = getDailyAt(time);
                IDriveLimits rules = driverDaily.getDriveLimitsFor(Country.USA);
                // duration covers the whole contiguous rest block containing this row, while tdur
                // is only this row's own span, cut off at the earlier of its end and time.
                duration = sumElapsedDuration(i, time, rules);
                tdur = new Duration(row.getEventTime(), TimeFormatter.INSTANCE.earlierOf(row.getEndTimestamp(), time));

                // A block that already reaches the shift reset limit is a full reset rather than a
                // split-rest piece, so it is skipped without an entry.
                if(duration.compareTo(rules.getShiftResetLimit()) >= 0) {
                    i = findNextOffDutyIndex(i);
                }
                // Now check for enough sleep
                else if(rowet == EventType.Sleeper && tdur.compareTo(rules.getSleeperBerthDuration()) >= 0) {
                    // having a long sleeper is enough by itself.
                    i = findNextOffDutyIndex(i);
                    // Hour8 stores the whole block's duration, not just the sleeper row's span.
                    // Jumping to the row that ends the block, with the for loop's ++i then
                    // stepping past it, means each block gets at most one entry.
                    sleepers.put(row, new SleeperTypeAndDur(SleepType.Hour8, duration));
                }
                else if(duration.compareTo(rules.getShortRestDuration()) >= 0 && tdur.compareTo(rules.getShiftResetLimit()) < 0) {
                    i = findNextOffDutyIndex(i);
                    sleepers.put(row, new SleeperTypeAndDur(SleepType.Hour2, duration));
                } else if(rowet == EventType.WaitingAtSite && duration.compareTo(rules.getShortRestDuration()) >= 0) {
                    i = findNextOffDutyIndex(i);
                    sleepers.put(row, new SleeperTypeAndDur(SleepType.Hour2, duration));
                }
            }
        }
        // Rows are the keys, so later lookups depend on IDriverHistory's equals and hashCode.
        return sleepers;
    }

    // Sums the contiguous off-duty block around the given index.
    private final Duration sumElapsedDuration(int start, DateTime time, IDriveLimits rules) {
        // First pass walks backward from start over active rest rows (anything other than on-duty
        // or driving, or personal conveyance), skipping inactive rows, until a duty row stops it
        // or it runs past index 0; i then sits just before the block.
        int i = start;
        while(i >= 0) {
            IDriverHistory row = this.getHistory().get(i);
            if(!row.isActiveDutyStatus()) {
                --i;
                continue;
            }
            if(!row.getEventType().isOtherThanOnDutyOrDriving() && !row.isPersonalConveyance())
                break;
            --i;
        }

        boolean first = true;
        Duration d = Duration.ZERO;

        // Second pass sums active rest rows forward from the block's first row with
        // getDurationUntil(time) until a duty row ends the block; inactive rows are skipped.
        for(i = i + 1; i < this.getHistory().size(); ++i) {
            IDriverHistory row = this.getHistory().get(i);
            if(!row.isActiveDutyStatus())
                continue;

            EventType et = row.getEventType();
            Duration dud = row.getDurationUntil(time);
            // After the first counted row, a sleeper row whose own span reaches the sleeper-berth
            // duration ends the block uncounted, so it can be rated as a separate long sleeper.
            // Example with a 7h berth duration: off duty 3h then sleeper 8h sums to 3h, while a
            // block that begins with that 8h sleeper counts it because first is still true.
            if(first || et != EventType.Sleeper || dud.compareTo(rules.getSleeperBerthDuration()) < 0) {
                if(!et.isOtherThanOnDutyOrDriving() && !row.isPersonalConveyance())
                    break;

                d = d.plus(dud);
                first = false;
            }
            else
            {
                break;
            }
        }
        Duration d2 = d;
        return d2;
    }

    /**
     * Returns the index of the first active row at or after start that is driving or on duty and
     * not personal conveyance, that is, the row ending a rest block; returns the history size when
     * none follows.
     */
    private final int findNextOffDutyIndex(int start) {
        int size  = this.getHistory().size();
        for(int i = start; i < size; i++) {
            IDriverHistory row = this.getHistory().get(i);
            if(row.isActiveDutyStatus() && !row.getEventType().isOtherThanOnDutyOrDriving() && !row.isPersonalConveyance()) {
                return i;
            }
        }
        return this.getHistory().size();
    }

    /**
     * Property-carrier drive and elapsed totals at time since the last reset, treating recorded
     * rest blocks as units and letting a qualifying pair of blocks drop the time before the
     * earlier one.
     */
    private final BaseHosAlgorithm.DriveOnDutyElapsed calcPropertyCarrierTotals(DateTime time) {
        int i2;
        TriSpan tus2 = this.getCycleSpan(time);
        // When the cycle span has no time remaining, all totals are zero without walking history.
        if(tus2.getRemaining().compareTo(Duration.ZERO) <= 0) {
            return new BaseHosAlgorithm.DriveOnDutyElapsed(Duration.ZERO, Duration.ZERO, Duration.ZERO);
        } else {
            Duration driveTime = Duration.ZERO;
            Duration elapsedTime = Duration.ZERO;
            SleepBlock lastSleep = null;
            // Built before the walk; its keys are the rows at which this loop treats a block as a
            // unit below.
            Map<IDriverHistory, SleeperTypeAndDur> sleepers = this.findLastSegmentEnd(time);
            // i2 is one before the reset index, so the loop starts exactly at the reset row.
            i2 = this.recalculateViolations(time) - 1;

            for(int i = i2 + 1; i < this.getHistory().size(); ++i) {
                IDriverHistory row = this.getHistory().get(i);
                if(!row.isActiveDutyStatus()) {
                    continue;
                } else {
                    if(row.getEventTime().compareTo(time) >= 0) {
                        break;
                    }

                    // Flags are read from the daily in force at each row, so a change of daily
                    // partway through history changes how later rows count.
                    IDriverDaily dailyAtRow = this.getDailyAt(row.getEventTime());
                    // IS_TX and sleepOili both read the oil-field setting of that daily.
                    boolean IS_TX = new DailyHosRules(dailyAtRow, Country.USA).isOilFieldOperations();
                    boolean sleepOili = new DailyHosRules(dailyAtRow, Country.USA).isOilFieldOperations();
                    SleeperTypeAndDur stad = sleepers.get(row);
                    if(stad != null) {
                        if(lastSleep == null) {
                            // The first block of a walk adds its duration to elapsed only for
                            // Hour2 outside oil-field operations; in this method an Hour8 block
                            // never adds elapsed time.
                            if(stad.getSleepType() != SleepType.Hour8 && !IS_TX && !sleepOili) {
                                elapsedTime = elapsedTime.plus(stad.getDur());
                            }
                        } else {
                            // True unless the pair is Hour2 then Hour8, Hour8 then Hour8, or Hour8
                            // then Hour2; those three pairs take the else branch, leaving only
                            // Hour2 followed by Hour2 inside.
                            if((lastSleep.getSleepType() != SleepType.Hour2 || stad.getSleepType() != SleepType.Hour8) && (lastSleep.getSleepType() != SleepType.Hour8 || stad.getSleepType() != SleepType.Hour8) && (lastSleep.getSleepType() != SleepType.Hour8 || stad.getSleepType() != SleepType.Hour2)) {
                                // Two Hour2 blocks add the new block's time, which oil-field
                                // operations take back out; under IS_TX, a pair totalling 10 hours
                                // or more also drops the drive and elapsed totals snapshotted at
                                // the earlier block, along with this block's time.
                                if(lastSleep.getSleepType() == SleepType.Hour2 && stad.getSleepType() == SleepType.Hour2) {
                                    elapsedTime = elapsedTime.plus(stad.getDur());
                                    if(sleepOili) {
                                        elapsedTime = elapsedTime.minus(stad.getDur());
                                    }

                                    if(IS_TX && lastSleep.getDur().plus(stad.getDur()).compareTo(Duration.standardHours(10L)) >= 0) {
                                        driveTime = driveTime.minus(lastSleep.getDriveTime());
                                        elapsedTime = elapsedTime.minus(lastSleep.getElapsedTime().plus(stad.getDur()));
                                    }
                                }
                            } else {
                                // A pair involving Hour8 drops everything up to the earlier
                                // block's snapshot. Example: snapshot drive 5h, elapsed 7h; by
                                // this block drive is 8h and elapsed 11h, leaving drive 3h and
                                // elapsed 4h before this block's own time is considered.
                                driveTime = driveTime.minus(lastSleep.getDriveTime());
                                elapsedTime = elapsedTime.minus(lastSleep.getElapsedTime());
                                if(stad.getSleepType() != SleepType.Hour8 && !IS_TX && !sleepOili) {
                                    elapsedTime = elapsedTime.plus(stad.getDur());
                                }
                            }
                        }

                        // The snapshot holds totals after this block was applied, so the next
                        // pairing subtracts through this block. The index then moves to one before
                        // the row ending the block, so the for loop's ++i lands on that duty row
                        // and counts it, whereas findLastSegmentEnd steps past it.
                        lastSleep = new SleepBlock(stad.getSleepType(), stad.getDur(), row, driveTime, elapsedTime);
                        // Skip the rest of this rest block
                        i = findNextOffDutyIndex(i) - 1;

                    } else {
                        // Rows outside recorded blocks add their span to elapsed first; the
                        // branches below take it back out where it should not count.
                        Duration span = row.getDurationUntil(time);
                        elapsedTime = elapsedTime.plus(span);
                        // Everything except non-PC driving lands here, including personal
                        // conveyance recorded as driving.
                        if(row.getEventType() != EventType.Driving || row.isPersonalConveyance()) {
                            // Waiting at site is removed under IS_TX, and rest rows are removed
                            // under oil-field operations or the Texas70hr7days cycle; otherwise a
                            // short rest outside any recorded block still counts as elapsed.
                            if(IS_TX && row.getEventType() == EventType.WaitingAtSite) {
                                elapsedTime = elapsedTime.minus(span);
                            } else if(sleepOili && row.getEventType().isOtherThanOnDutyOrDriving()) {
                                elapsedTime = elapsedTime.minus(span);
                            } else if(dailyAtRow.getCycle() == Cycle.Texas70hr7days) {
                                if(row.getEventType().isOtherThanOnDutyOrDriving()) {
                                    elapsedTime = elapsedTime.minus(span);
                                }
                            }
                        } else {
                            // Only non-PC driving rows add to drive time.
                            driveTime = driveTime.plus(span);
                        }

                    }
                }
            }

            Duration d1 = driveTime;
            // The middle component is always zero from this method.
            Duration d2 = Duration.ZERO;
            Duration e2 = elapsedTime;
            return new BaseHosAlgorithm.DriveOnDutyElapsed(d1, d2, e2);
        }
    }


    /**
     * Non-property totals at time since the last reset: elapsed counts duty rows, drive counts
     * non-PC driving, and a long rest row paired with an earlier one trims both totals back to
     * that earlier row.
     */
    private final BaseHosAlgorithm.DriveOnDutyElapsed recalculateLimits(DateTime time) {
        TriSpan tus2 = this.getCycleSpan(time);
        // Same early exit as calcPropertyCarrierTotals when the cycle span has no time remaining.
        if(tus2.getRemaining().compareTo(Duration.ZERO) <= 0) {
            return new BaseHosAlgorithm.DriveOnDutyElapsed(Duration.ZERO, Duration.ZERO, Duration.ZERO);
        } else {
            Duration driveTime = Duration.ZERO;
            Duration elapsedTime = Duration.ZERO;
            // lastHistoryHadHR is the previous row that passed the test below, and driveTime1 and
            // elapsedTime1 are the totals snapshotted at that row.
            IDriverHistory lastHistoryHadHR = null;
            Duration driveTime1 = Duration.ZERO;
            Duration elapsedTime1 = Duration.ZERO;
            int iha = recalculateViolations(time);

            for(int s = iha; s < this.getHistory().size(); ++s) {
                IDriverHistory row = this.getHistory().get(s);
                if(row.isActiveDutyStatus()) {
                    if(row.getEventTime().compareTo(time) >= 0) {
                        break;
                    }
                    Duration span = row.getDurationUntil(time);
                    elapsedTime = elapsedTime.plus(span);
                    if(row.getEventType() != EventType.Driving || row.isPersonalConveyance()) {

                        // Off-duty, personal use, sleeper and PC time is taken back out, leaving
                        // on-duty, waiting-at-site and other non-driving duty time in elapsed.
                        if(row.getEventType().isOffDutyOrPersonalUse() || row.getEventType() == EventType.Sleeper || row.isPersonalConveyance()) {
                            elapsedTime = elapsedTime.minus(span);
                        }

                        // Rows reaching this block are active, not driving, not on duty, not
                        // waiting at site, not off duty or personal use, and not PC; sleeper rows
                        // are among them.
                        if(row.getEventType() != EventType.OnDuty && row.getEventType() != EventType.WaitingAtSite && !row.getEventType().isOffDutyOrPersonalUse() && !row.isPersonalConveyance()) {
                            Duration driveTime2 = driveTime1;
                            Duration elapsedTime2 = elapsedTime1;
                            // Limits come from the daily in force at time, not at the row.
                            IDriverDaily rowDaily = getDailyAt(time);
                            IDriveLimits limits = rowDaily.getDriveLimitsFor(Country.USA);
                            // Both the previous such row and this one must be at least the short
                            // rest duration long, as hasMinimumDuration judges it.
                            if(TimeFormatter.INSTANCE.hasMinimumDuration(lastHistoryHadHR, limits.getShortRestDuration()) && TimeFormatter.INSTANCE.hasMinimumDuration(row, limits.getShortRestDuration())) {
                                // Full spans from event time to end timestamp are used here, not
                                // spans cut off at time.
                                Duration same = new Duration(lastHistoryHadHR != null ? lastHistoryHadHR.getEventTime() : null, lastHistoryHadHR != null ? lastHistoryHadHR.getEndTimestamp() : null);
                                // Two rest blocks that together reach the reset duration drop the time before the earlier one
                                if(same.plus(new Duration(row.getEventTime(), row.getEndTimestamp())).compareTo(limits.getShiftResetLimit()) >= 0) {
                                    // Example: snapshot at the earlier row drive 4h, elapsed 6h;
                                    // now drive 7h, elapsed 10h; if the pair qualifies, totals
                                    // become drive 3h and elapsed 4h.
                                    Duration resetDrive = driveTime.minus(driveTime2);
                                    Duration resetElapsed = elapsedTime.minus(elapsedTime2);
                                    // The snapshot keeps the trimmed totals.
                                    driveTime1 = resetDrive;
                                    elapsedTime1 = resetElapsed;
                                    driveTime = resetDrive;
                                    elapsedTime = resetElapsed;
                                } else {
                                    // Otherwise the snapshot moves to the current totals, so a
                                    // later pairing trims back only to this row.
                                    driveTime1 = driveTime;
                                    elapsedTime1 = elapsedTime;
                                }
                            } else {
                                driveTime1 = driveTime;
                                elapsedTime1 = elapsedTime;
                            }

                            lastHistoryHadHR = row;
                        }
                    } else {
                        driveTime = driveTime.plus(span);
                    }
                }
            }

            Duration d1 = driveTime;
            Duration d2 = Duration.ZERO;
            Duration e2 = elapsedTime;
            return new BaseHosAlgorithm.DriveOnDutyElapsed(d1, d2, e2);
        }
    }

    // Index of the latest duty row preceded by enough off-duty time to reset; 0 if none.
    private final int recalculateViolations(DateTime time) {
        // The reset limit comes from the daily at time and applies to every candidate row.
        Duration limit = this.getDailyAt(time).getDriveLimitsFor(Country.USA).getShiftResetLimit();

        // Walks back from the row in force at time; the loop stops above index 0, so row 0 is
        // never a candidate and row i - 1 always exists.
        for(int i = this.getDayOffset(time); i > 0; --i) {
            IDriverHistory row = this.getHistory().get(i);
            // Candidates are active, non-PC driving, on-duty or yard-move rows.
            if(row.isActiveDutyStatus() && !row.isPersonalConveyance() && (row.getEventType() == EventType.Driving || row.getEventType().isOnDutyOrYardMoves() || row.isYardMoves())) {
                Duration d = Duration.ZERO;
                int recalcReset1E = i - 1;
                IDriverHistory startFrom = this.getHistory().get(recalcReset1E);

                // Sums the active rest and PC rows directly before the candidate, skipping
                // inactive rows, until a duty row stops the run; row 0 is still added before the
                // index check ends it.
                while(startFrom.getEventType().isOtherThanOnDutyOrDriving() || !startFrom.isActiveDutyStatus() || startFrom.isPersonalConveyance()) {
                    if(!startFrom.isActiveDutyStatus()) {
                        if(recalcReset1E == 0) break;
                        startFrom = this.getHistory().get(--recalcReset1E);
                        continue;
                    }
                    // Example with a 10h limit: a 7h sleeper just before a driving row and a 4h
                    // off-duty row before that reach 11h on the second row, so that driving row's
                    // index is returned.
                    d = d.plus(startFrom.getDurationUntil(time));
                    if(d.compareTo(limit) >= 0) {
                        return i;
                    }

                    if(recalcReset1E == 0) break;
                    startFrom = this.getHistory().get(--recalcReset1E);
                }
            }
        }
        return 0;
    }

    @Override
    public TriSpan getSleeperSpan(DateTime instant, final IDriverDaily daily) {
        return this.getHazMatBreakSpan(instant, daily);
    }

    /**
     * Walks back from time for the latest break of at least the break duration less one minute.
     */
    private final TriSpan getHazMatBreakSpan(DateTime time, IDriverDaily d) {
        DateTime e1 = time;
        DailyHosRules rules = new DailyHosRules(d, Country.USA);
        // Remark-based breaks count only when the daily enables the hazmat attendance break or the
        // asphalt exception.
        boolean isHazMat = rules.hasHazMatAttendanceBreak();
        boolean isAsphalt = rules.hasAsphaltBreakException();

        Duration restNeeded = d.getDriveLimitsFor(Country.USA).getBreakDuration();
        // resetTime is the limit in every returned TriSpan; the used part is time on duty since
        // the break ended.
        Duration resetTime = d.getDriveLimitsFor(Country.USA).getShiftBreakLimit();
        // driveSpan is a one-minute tolerance: if the break duration were 30 minutes, a 29-minute
        // break would qualify.
        Duration driveSpan = Duration.standardMinutes(1);
        // Starts one past the day offset because the loop decrements before reading.
        int i = this.getDayOffset(time) + 1;

        while(true) {
            --i;
            if(i < 0) {
                break;
            }

            IDriverHistory start = this.getHistory().get(i);
            // Rows that are not Active records, remarks included, are passed over.
            if(start.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            boolean start30MinBreak = isAsphalt && start.getEventType() == EventType.Remark && Intrinsics.areEqual(start.getNote(), "Beginning Asphalt 30 Minute OnDuty Break");
            boolean starthazMat = isHazMat && start.getEventType() == EventType.Remark && Intrinsics.areEqual(start.getNote(), "Beginning HazMat 30 Minute In-attendance Break");
            // Rows without an active duty status are skipped unless they are a recognised start
            // remark or personal conveyance.
            if(!start.isActiveDutyStatus() && !starthazMat && !start30MinBreak && !start.isPersonalConveyance()) {
                // Skip
            } else {
                IDriverHistory row = start;
                if(!starthazMat && !start30MinBreak) {
                    DateTime e2 = row.getEndTimestamp();
                    if(row.isPersonalConveyance()) {
                        // Personal conveyance lasts until the next active non-PC row
                        for(int isBreak = i + 1; isBreak < this.getHistory().size(); ++isBreak) {
                            IDriverHistory row2 = this.getHistory().get(isBreak);
                            if(row2.isActiveDutyStatus() && !row2.isPersonalConveyance()) {
                                e2 = row2.getEventTime();
                                break;
                            }
                        }
                    }

                    // The break is never measured past time.
                    DateTime breakEnd = TimeFormatter.INSTANCE.earlierOf(e2, time);

                    // While the row is rest or PC, the end stays fixed and the start moves back
                    // over earlier active rows until the span reaches the threshold or a duty row
                    // stops it; the outer loop then resumes below that row.
                    while(row.getEventType().isOtherThanOnDutyOrDriving() || row.isPersonalConveyance()) {
                        if(new Duration(row.getEventTime(), breakEnd).compareTo(restNeeded.minus(driveSpan)) < 0) {
                            if(i == 0) break;
                            do {
                                row = this.getHistory().get(--i);
                            } while(!row.isActiveDutyStatus() && i > 0);
                            if(!row.isActiveDutyStatus()) break;
                        } else {
                            // When e2 equals TimeFormatter's maximum date, the used part is zero.
                            if(Intrinsics.areEqual(e2, TimeFormatter.INSTANCE.getMaxDate())) {
                                return new TriSpan(resetTime, Duration.ZERO);
                            }

                            // Used time counts active non-PC rows from the row in force at
                            // breakEnd up to time, each measured with getDurationUntil(time).
                            int split = this.getDayOffset(breakEnd);
                            List<IDriverHistory> active = new ArrayList<>();
                            for(IDriverHistory item : CollectionsKt.slice(this.getHistory(), RangesKt.until(split, this.getHistory().size()))) {
                                if(item.isActiveDutyStatus() && !item.isPersonalConveyance()) {
                                    active.add(item);
                                }
                            }

                            List<IDriverHistory> beforeTime = new ArrayList<>();
                            for(IDriverHistory item : active) {
                                if(item.getEventTime().compareTo(time) >= 0) {
                                    break;
                                }
                                beforeTime.add(item);
                            }

                            Duration sum = Duration.ZERO;
                            for(IDriverHistory item : CollectionsKt.toList(beforeTime)) {
                                sum = sum.plus(item.getDurationUntil(time));
                            }

                            return new TriSpan(resetTime, sum);
                        }
                    }
                } else {
                    // For a start remark, the break runs forward from the remark itself.
                    DateTime breakStart = row.getEventTime();
                    int scan = i + 1;
                    int size = this.getHistory().size();

                    // The break ends at the matching end remark or the next off-duty row
                    DateTime t;
                    while(true) {
                        if(scan >= size) {
                            t = e1;
                            break;
                        }
                        IDriverHistory next = this.getHistory().get(scan);
                        if(next.getRecordStatus() == RecordStatus.Active) {
                            boolean endAsphalt = next.getEventType() == EventType.Remark && Intrinsics.areEqual("Ending Asphalt 30 Minute OnDuty Break", next.getNote());
                            boolean endHazMat = next.getEventType() == EventType.Remark && Intrinsics.areEqual("Ending HazMat 30 Minute In-attendance Break", next.getNote());
                            // Among Active rows, the first end remark or any row with a positive
                            // duration closes the break; with none, the break runs to time.
                            if(endHazMat || endAsphalt || next.getDuration().isLongerThan(Duration.ZERO)) {
                                t = next.getEventTime();
                                break;
                            }
                        }
                        ++scan;
                    }
                    Interval e = new Interval(breakStart, t);
                    // A remark break that is too short is not final; the outer loop keeps looking
                    // at earlier rows.
                    if(e.toDuration().compareTo(restNeeded.minus(driveSpan)) >= 0) {
                        int resetTime2 = this.getDayOffset(t);
                        // Same used-time rule as the ordinary branch, built from DutyFilter and
                        // BeforeTimeFilter: active non-PC rows from t's offset, taken while they
                        // start before time.
                        List<IDriverHistory> items = SequencesKt.toList(SequencesKt.takeWhile(SequencesKt.filter(CollectionsKt.asSequence(CollectionsKt.slice(this.getHistory(), RangesKt.until(resetTime2, this.getHistory().size()))), DutyFilter.INSTANCE), new BeforeTimeFilter(time)));
                        Duration sum = Duration.ZERO;

                        for(IDriverHistory item : items) {
                            sum = sum.plus(item.getDurationUntil(time));
                        }

                        return new TriSpan(resetTime, sum);
                    }
                }
            }
        }

        // With no qualifying break in history, this is measured from the start of row 0.
        return new TriSpan(resetTime, new Duration(this.getHistory().get(0).getEventTime(), time));
    }

    @Override
    public TriSpan getDriveSpan(DateTime instant, final IDriverDaily daily) {
        final IDriverDaily effectiveDaily = this.getAsphaltBreakSpan(instant, daily);
        Duration driveLimit = effectiveDaily.getDriveLimitsFor(Country.USA).getShiftDriveLimitFor(effectiveDaily);
        return daily.getCargo() == Cargo.PROPERTY ? new TriSpan(driveLimit, this.calcPropertyCarrierTotals(instant).getDrive()) : new TriSpan(driveLimit, this.recalculateLimits(instant).getDrive());
    }

    @Override
    public TriSpan getOnDutySpan(DateTime instant, IDriverDaily daily) {
        Duration maxDuration = TimeFormatter.INSTANCE.getMaxDuration();
        return new TriSpan(maxDuration, Duration.ZERO);
    }

    @Override
    public TriSpan getOffDutySpan(DateTime instant, final IDriverDaily daily) {
        final IDriverDaily effectiveDaily = this.getAsphaltBreakSpan(instant, daily);
        Duration offDutyLimit = effectiveDaily.getDriveLimitsFor(Country.USA).getShiftElapsedLimitFor(effectiveDaily);
        return effectiveDaily.getCargo() == Cargo.PROPERTY ? new TriSpan(offDutyLimit, this.calcPropertyCarrierTotals(instant).getElapsed()) : new TriSpan(offDutyLimit, this.recalculateLimits(instant).getElapsed());
    }

    @Override
    public TriSpan getAvailableSpan(DateTime instant) {
        int i = this.getDayOffset(instant);

        IDriverHistory start;
        // Needs an active row at or before the day offset, since this loop has no lower bound.
        for(start = this.getHistory().get(i); !start.isActiveDutyStatus(); start = this.getHistory().get(--i)) {
            // NOP
        }

        IDriverDaily startDaily = this.getDailyAt(start.getEventTime());
        Duration availLimit = startDaily.getDriveLimitsFor(Country.USA).getCycleResetLimitFor(startDaily);
        // A duty row in force at instant means no rest has accrued, so used is zero.
        if(!start.isPersonalConveyance() && (start.getEventType().isOnDutyOrYardMoves() || start.getEventType() == EventType.Driving || start.isYardMoves())) {
            Duration zero = Duration.ZERO;
            return new TriSpan(availLimit, zero);
        } else {
            // Finds the latest active duty row at or below i; if none exists, start is left at row
            // 0.
            while(i >= 0) {
                start = this.getHistory().get(i);
                if(!start.isActiveDutyStatus()) {
                    --i;
                } else {
                    if(!start.isPersonalConveyance() && (start.getEventType().isOnDutyOrYardMoves() || start.getEventType() == EventType.Driving || start.isYardMoves())) {
                        break;
                    }

                    --i;
                }
            }

            // Example: a last duty row ending at 9:00 with instant at 15:00 gives 6h.
            Duration sinceDuty = new Duration(start.getEndTimestamp(), instant);
            return new TriSpan(availLimit, sinceDuty);
        }
    }

    @Override
    public TriSpan getCycleSpan(DateTime instant) {
        int i = this.getDayOffset(instant);

        IDriverHistory start;
        for(start = this.getHistory().get(i); !start.isActiveDutyStatus(); start = this.getHistory().get(--i)) {
            // NOP
        }

        Duration cycleLimit = this.getDailyAt(start.getEventTime()).getDriveLimitsFor(Country.USA).getShiftResetLimit();
        if(!start.isPersonalConveyance() && (start.getEventType().isOnDutyOrYardMoves() || start.getEventType() == EventType.Driving || start.isYardMoves())) {
            Duration zero = Duration.ZERO;
            return new TriSpan(cycleLimit, zero);
        } else {
            while(i >= 0) {
                start = this.getHistory().get(i);
                if(!start.isActiveDutyStatus()) {
                    --i;
                } else {
                    if(!start.isPersonalConveyance() && (start.getEventType().isOnDutyOrYardMoves() || start.getEventType() == EventType.Driving || start.isYardMoves())) {
                        Duration sinceDuty = new Duration(start.getEndTimestamp(), instant);
                        return new TriSpan(cycleLimit, sinceDuty);
                    }

                    --i;
                }
            }

            // Reached only when no duty row exists at or below the offset; start is then row 0.
            Duration sinceFirst = new Duration(start.getEventTime(), instant);
            return new TriSpan(cycleLimit, sinceFirst);
        }
    }

    /**
     * Returns the daily in force at the last reset row, falling back to defaultDaily when the
     * cycle span has no time left, when no row exists at that index, or when getDailyAt gives
     * null.
     */
    public IDriverDaily getAsphaltBreakSpan(DateTime instant, IDriverDaily defaultDaily) {
        TriSpan tus = this.getCycleSpan(instant);
        if(tus.getRemaining().compareTo(Duration.ZERO) <= 0) {
            return defaultDaily;
        } else {
            int index = this.recalculateViolations(instant);
            // getOrNull returns null for an index outside the list, such as 0 on an empty history.
            IDriverHistory historyRow = CollectionsKt.getOrNull(this.getHistory(), index);
            IDriverDaily result;
            if(historyRow != null) {
                result = this.getDailyAt(historyRow.getEventTime());
                result = (result != null) ? result : defaultDaily;
            } else {
                result = defaultDaily;
            }

            return result;
        }
    }

    /**
     * Hour8 marks a block recorded because a sleeper row alone reached the sleeper-berth duration;
     * Hour2 marks a block that reached only the short rest duration.
     */
    private static enum SleepType {
        Hour2,
        Hour8;

        private SleepType() {
        }
    }

    /**
     * Value pair stored per recorded row: block type and whole-block duration; equals and hashCode
     * compare both fields.
     */
    private static final class SleeperTypeAndDur {
        private final UsaHosCalculator.SleepType sleepType;

        private final Duration dur;
        public final UsaHosCalculator.SleepType getSleepType() {
            return this.sleepType;
        }

        public final Duration getDur() {
            return this.dur;
        }

        public SleeperTypeAndDur(UsaHosCalculator.SleepType sleepType, Duration dur) {
            this.sleepType = sleepType;
            this.dur = dur;
        }

        @Override
        public String toString() {
            return "SleeperTypeAndDur(sleepType=" + this.sleepType + ", dur=" + this.dur + ")";
        }

        @Override
        public int hashCode() {
            UsaHosCalculator.SleepType type = this.sleepType;
            int result = (type != null) ? type.hashCode() : 0;
            Duration duration = this.dur;
            return result * 31 + ((duration != null) ? duration.hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof UsaHosCalculator.SleeperTypeAndDur) {
                    UsaHosCalculator.SleeperTypeAndDur that = (UsaHosCalculator.SleeperTypeAndDur) other;
                    if(Intrinsics.areEqual(this.sleepType, that.sleepType) && Intrinsics.areEqual(this.dur, that.dur)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Snapshot taken when a recorded block is met: its type and duration plus the running drive
     * and elapsed totals at that point, which the next pairing subtracts.
     */
    private static final class SleepBlock {
        private final UsaHosCalculator.SleepType sleepType;
        private final Duration dur;
        private final IDriverHistory history;
        private final Duration driveTime;
        private final Duration elapsedTime;
        public final UsaHosCalculator.SleepType getSleepType() {
            return this.sleepType;
        }

        public final Duration getDur() {
            return this.dur;
        }

        public final Duration getDriveTime() {
            return this.driveTime;
        }

        public final Duration getElapsedTime() {
            return this.elapsedTime;
        }

        public SleepBlock(UsaHosCalculator.SleepType sleepType, Duration dur, IDriverHistory history, Duration driveTime, Duration elapsedTime) {
            this.sleepType = sleepType;
            this.dur = dur;
            this.history = history;
            this.driveTime = driveTime;
            this.elapsedTime = elapsedTime;
        }

        @Override
        public String toString() {
            return "SB(sleepType=" + this.sleepType + ", dur=" + this.dur + ", history=" + this.history + ", driveTime=" + this.driveTime + ", elapsedTime=" + this.elapsedTime + ")";
        }

        @Override
        public int hashCode() {
            // Combines all five fields with the multiply-by-31 scheme, counting null fields as 0,
            // to stay consistent with equals.
            UsaHosCalculator.SleepType type = this.sleepType;
            int result = (type != null) ? type.hashCode() : 0;
            Duration duration = this.dur;
            result = (result * 31 + ((duration != null) ? duration.hashCode() : 0)) * 31;
            IDriverHistory row = this.history;
            result = (result + ((row != null) ? row.hashCode() : 0)) * 31;
            duration = this.driveTime;
            result = (result + ((duration != null) ? duration.hashCode() : 0)) * 31;
            duration = this.elapsedTime;
            return result + ((duration != null) ? duration.hashCode() : 0);
        }


        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof UsaHosCalculator.SleepBlock) {
                    UsaHosCalculator.SleepBlock that = (UsaHosCalculator.SleepBlock) other;
                    if(Intrinsics.areEqual(this.sleepType, that.sleepType) && Intrinsics.areEqual(this.dur, that.dur)
                            && Intrinsics.areEqual(this.history, that.history) && Intrinsics.areEqual(this.driveTime, that.driveTime)
                            && Intrinsics.areEqual(this.elapsedTime, that.elapsedTime)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }
}
