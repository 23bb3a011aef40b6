/*
 * Computes hours-of-service results for one driver log, held as a read-only view of the given
 * list, while still writing Calc values into the entries themselves. The constructor caches the
 * newest Active entry, the newest Active duty-type entry, a change-request flag and per-uuid sets.
 * resetFrom stamps the current time. Then recalculateLimits writes rest-based reset times into
 * each off-duty run, and recalculateViolations evaluates the subclass rules per driver-day and
 * stores violations and warnings. Span queries such as getSpanAt and getWorkSpan read those stored
 * times, find positions with HistoryIndexFinder, and place day boundaries using each daily's start
 * clock.
 */
package com.solnonia.hos.calc;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.calculation.DriverHistoryIntervals;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.rule.canada.ExemptRule;
import com.solnonia.hos.model.ICalc;
import com.solnonia.hos.model.IDriveLimits;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.IDriverWarning;
import com.solnonia.hos.model.IDrivingRule;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverViolation;
import com.solnonia.vtlib.model.impl.DriverWarning;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;

/**
 * Base for hours-of-service calculations over one history list. Most index-based methods require
 * the list to be sorted ascending by getEventTime, because HistoryIndexFinder binary-searches
 * it.
 */
public abstract class BaseHosAlgorithm implements IHosAlgorithm {

    /**
     * Holds no state, so one shared finder serves every instance; the null argument only selects
     * the public constructor.
     */
    public static final HistoryIndexFinder INSTANCE_INDEX_FINDER = new HistoryIndexFinder(null);
    private final IUserPreferenceUtil userPrefs;
    /**
     * Source of IDriverDaily records by calendar date; every daily lookup in this class ends up in
     * getDailyForDate, which reads from it.
     */
    private final IDriverDailyCache driverDailyCache;
    /**
     * Selects which limits each daily provides and switches the USA and Canada branches below.
     */
    private final Country country;
    /**
     * Upper bounds of the warning bands, in descending order: 2h1m, 1h1m, 31m, 16m and zero.
     * evaluateRules pairs neighbours, so a time left in [1h1m, 2h1m) falls in the first band and
     * one in [0, 16m) in the last.
     */
    private final Duration[] warningThresholds = new Duration[5];
    /**
     * Read-only view of the constructor's list; the entries inside stay mutable and get new Calc
     * values during recalculation.
     */
    private final List<IDriverHistory> history;
    /**
     * Fixed at construction: true if any entry had status InactiveChangeRequested.
     */
    private final boolean changeRequested;
    /**
     * Per-uuid sets ordered newest first by event time; entries without a uuid are left out.
     */
    private final Map<UUID, SortedSet<IDriverHistory>> historyByDriver;
    /**
     * Newest entry with Active status, or the list's first entry when none is Active.
     */
    private final IDriverHistory firstActiveHistory;
    /**
     * Newest Active entry whose event type is OffDuty, OnDuty, Sleeper, Driving or WaitingAtSite,
     * with the same fallback to the first entry.
     */
    private final IDriverHistory lastDutyHistory;
    /**
     * Starts at epoch 0. resetFrom sets it to the wall-clock time, and it is volatile
     * so other threads see that write.
     */
    private volatile DateTime currentTime;

    /**
     * Supplies the rules that evaluateRules checks for a given daily; they are evaluated in array
     * order.
     */
    protected abstract IDrivingRule[] getRules(IDriverDaily daily);

    @Override
    public IUserPreferenceUtil getUserPreferences() {
        return userPrefs;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    @Override
    public List<IDriverHistory> getHistory() {
        return history;
    }

    @Override
    public IDriverHistory getLatestHistory() {
        return firstActiveHistory;
    }

    /**
     * Returns the newest Active duty-type entry cached at construction.
     */
    @Override
    public IDriverHistory getCurrentHistory() {
        return lastDutyHistory;
    }

    /**
     * resetFrom overwrites this with the wall-clock time, so a value set here lasts only until the
     * next reset.
     */
    public void setCurrentTime(DateTime currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Returns currentTime, which is epoch 0 before the first resetFrom.
     */
    @Override
    public DateTime getStartTime() {
        return currentTime;
    }


    /**
     * Requires a non-empty list, since both entry finders fall back to its first element. The
     * derived fields are computed once here and never refreshed.
     */
    public BaseHosAlgorithm(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHistory> hosList, Country country) {
        this.userPrefs = userPrefs;
        this.driverDailyCache = driverDailyCache;
        this.country = country;
        // Each threshold is one minute above a round value, so a time left of exactly two hours
        // still falls below the first bound.
        this.warningThresholds[0] = Duration.standardHours(2L).plus((ReadableDuration) Duration.standardMinutes(1L));
        this.warningThresholds[1] = Duration.standardHours(1L).plus((ReadableDuration) Duration.standardMinutes(1L));
        this.warningThresholds[2] = Duration.standardMinutes(30L).plus((ReadableDuration) Duration.standardMinutes(1L));
        this.warningThresholds[3] = Duration.standardMinutes(15L).plus((ReadableDuration) Duration.standardMinutes(1L));
        this.warningThresholds[4] = Duration.ZERO;
        // A view, not a copy, so changes made to hosList through another reference still show
        // through getHistory.
        List unmodifiableHistory = Collections.unmodifiableList(hosList);
        this.history = unmodifiableHistory;
        this.changeRequested = this.hasInactiveChangeRequest(hosList);
        this.historyByDriver = this.mapHistoryByDriver(hosList);
        this.firstActiveHistory = this.findFirstActiveHistory(hosList);
        this.lastDutyHistory = this.findLastDutyHistory(hosList);
        // Epoch 0 until resetFrom runs.
        this.currentTime = new DateTime(0L);
    }


    /**
     * Returns the index of an active work entry that has a long enough rest before it, or 0. When
     * preferences are not locked it always returns 0, so callers scan from the start of the list.
     * Otherwise it walks back from the instant's day offset. For each work entry it looks further
     * back through the run of rest entries and checks whether the span from a rest entry's start
     * to the work entry's start reaches the daily cycle reset limit.
     */
    protected final int findResetStartIndex(DateTime instant) {
        if (!getUserPreferences().isLocked()) {
            return 0;
        } else {
            IDriverDaily daily = this.getDailyAt(instant);
            DailyHosRules dailyRuleSet = new DailyHosRules(daily, this.getCountry());
            IDriveLimits limits = daily.getDriveLimitsFor(this.getCountry());
            // The rest length that counts as a cycle reset for this daily.
            Duration dayResetPeriod = limits.getCycleResetLimitFor(daily);
            // When true, outside Canada a long enough rest must also cover two 01:00-05:00
            // windows, checked by isSplitRestCovered.
            boolean isSplitReset = dailyRuleSet.hasCycleResetRestPeriods();
            int offset = this.getDayOffset(instant);

            IDriverHistory h;
            DateTime lastValidHistoryEntry;
            for (int i = offset; i >= 0; --i) {
                IDriverHistory history = this.getHistory().get(i);
                // Work here means active status, not personal conveyance, and Driving, on-duty or
                // yard moves.
                if (history.isActiveDutyStatus() && !history.isPersonalConveyance() && (history.getEventType() == EventType.Driving || history.getEventType().isOnDutyOrYardMoves() || history.isYardMoves())) {
                    lastValidHistoryEntry = history.getEventTime();

                    // Looks back over earlier entries; entries without active duty status are
                    // skipped without ending the walk.
                    for (int j = i - 1; j >= 0; --j) {
                        h = this.getHistory().get(j);
                        if (h.isActiveDutyStatus()) {
                            // Any active entry that is neither off duty, personal use, sleeper nor
                            // personal conveyance ends the rest run for this work entry.
                            if (!h.isPersonalConveyance() && !h.getEventType().isOffDutyOrPersonalUse() && h.getEventType() != EventType.Sleeper) {
                                break;
                            }

                            // Example: a rest entry starting Friday 18:00 and work at Monday 06:00
                            // give 60 hours, which passes a 36-hour reset limit.
                            Interval candidateInterval = new Interval((ReadableInstant) h.getEventTime(), (ReadableInstant) lastValidHistoryEntry);
                            if (candidateInterval.toDuration().compareTo((ReadableDuration) dayResetPeriod) >= 0) {

                                // Only rest entries flagged isUseCycleReset count. Canada accepts
                                // the length alone; other countries also need the split-rest check
                                // when the daily requires it.
                                if (h.isUseCycleReset()) {
                                    if (getCountry() != Country.Canada) {
                                        if (!isSplitReset) {
                                            return i;
                                        }
                                        if (this.isSplitRestCovered(candidateInterval)) {
                                            return i;
                                        }
                                    } else {
                                        return i;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // No qualifying reset was found, so the scan covers the whole list.
            return 0;
        }
    }

    // True when the rest interval contains two consecutive 01:00-05:00 periods.
    private final boolean isSplitRestCovered(Interval restInterval) {
        boolean isSplitRestCovered = true;
        // Example: a rest starting Monday 22:00 must cover Tuesday 01:00-05:00 and Wednesday
        // 01:00-05:00, while one starting Monday 00:30 must cover Monday's and Tuesday's windows.
        DateTime now = restInterval.getStart();
        DateTime startOfDay = now.withTimeAtStartOfDay();
        Interval nextDayStart;
        DateTime nowPlusOne = startOfDay.plusHours(1);
        DateTime startOfDayPlusFive = startOfDay.plusHours(5);
        // A start at or before 01:00 can still cover that day's window. Any later start moves to
        // the next day's window, even when it begins between 01:00 and 05:00.
        if (now.compareTo((ReadableInstant)nowPlusOne) <= 0) {
            nextDayStart = new Interval((ReadableInstant)nowPlusOne, (ReadableInstant)startOfDayPlusFive);
        } else {
            nextDayStart = new Interval((ReadableInstant)startOfDay.plusDays(1).plusHours(1), (ReadableInstant)startOfDay.plusDays(1).plusHours(5));
        }

        Interval nextDayStartAndEnd = new Interval((ReadableInstant) nextDayStart.getStart().plusDays(1), (ReadableInstant) nextDayStart.getEnd().plusDays(1));
        // Both windows must lie fully inside the rest interval; the local flag is always true, so
        // the result is just that test.
        return !restInterval.contains((ReadableInterval)nextDayStart) || !restInterval.contains((ReadableInterval)nextDayStartAndEnd) ? false : isSplitRestCovered;
    }

    /**
     * Returns the dayResetTime of the newest active, cycle-reset entry at or before the instant's
     * day offset whose dayResetTime is not after the instant. When none exists it returns epoch 0,
     * which leaves getWorkSpan's window start at the cycle start.
     */
    private final DateTime findLastSegmentEnd(DateTime instant) {
        // search history backwards for the latest day reset at or before the instant
        Iterator entries = CollectionsKt.slice(this.getHistory(), (Iterable) RangesKt.downTo(this.getDayOffset(instant), 0)).iterator();
        Object found;
        while (true) {
            if (!entries.hasNext()) {
                found = null;
                break;
            }

            Object candidate = entries.next();
            IDriverHistory h = (IDriverHistory) candidate;
            // An entry with a null dayResetTime is skipped; the null check comes first, so
            // compareTo is never called on null.
            if (!(h.isActiveDutyStatus() && (h.getCalc().getDayResetTime() != null && h.getCalc().getDayResetTime().compareTo((ReadableInstant) instant) <= 0) && h.isUseCycleReset())) {
                continue;
            }

            found = candidate;
            break;
        }
        IDriverHistory foundHistory = (IDriverHistory) found;
        DateTime segmentEnd = null;
        if (foundHistory != null) {
            ICalc calc = foundHistory.getCalc();
            if (calc != null) {
                segmentEnd = calc.getDayResetTime();
            }
        }
        return segmentEnd == null ? new DateTime(0) : segmentEnd;
    }

    @Override
    public IDriverDaily getDailyForDate(LocalDate date) {
        // Delegates straight to the cache; the result for a date with no stored daily depends on
        // that cache.
        return this.driverDailyCache.getDaily(date);
    }

    @Override
    public IDriverDaily getDailyAt(DateTime instant) {
        // Goes through toLocalDate, so an instant before the day's start clock maps to the
        // previous driver-day's daily.
        return this.getDailyForDate(this.toLocalDate(instant));
    }

    /**
     * Walks the list from its end, so the newest Active entry wins. It falls back to index 0,
     * which throws for an empty list.
     */
    private final IDriverHistory findFirstActiveHistory(List<? extends IDriverHistory> history) {
        Iterator iterator = CollectionsKt.reversed((Iterable) history).iterator();

        Object found;
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            Object candidate = iterator.next();
            if (!(((IDriverHistory) candidate).getRecordStatus() == RecordStatus.Active)) {
                continue;
            }

            found = candidate;
            break;
        }

        IDriverHistory result = (IDriverHistory) found;
        if (result == null) {
            result = history.get(0);
        }

        return result;
    }

    /**
     * Same backward scan as findFirstActiveHistory with an extra event-type filter; event types
     * outside the five listed are skipped.
     */
    private final IDriverHistory findLastDutyHistory(List<? extends IDriverHistory> history) {
        Iterator iterator = CollectionsKt.reversed((Iterable) history).iterator();

        Object found;
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            Object candidate = iterator.next();
            IDriverHistory entry = (IDriverHistory) candidate;
            if (!(entry.getRecordStatus() == RecordStatus.Active && (entry.getEventType() == EventType.OffDuty || entry.getEventType() == EventType.OnDuty || entry.getEventType() == EventType.Sleeper || entry.getEventType() == EventType.Driving || entry.getEventType() == EventType.WaitingAtSite))) {
                continue;
            }

            found = candidate;
            break;
        }

        IDriverHistory result = (IDriverHistory) found;
        if (result == null) {
            result = history.get(0);
        }

        return result;
    }

    @Override
    public boolean isInViolation() {
        // Returns the change-request flag computed in the constructor; it does not look at the
        // rule violations stored in any Calc.
        return this.changeRequested;
    }

    /**
     * True when at least one entry has status InactiveChangeRequested; the scan direction does not
     * affect the result.
     */
    private final boolean hasInactiveChangeRequest(List<? extends IDriverHistory> history) {
        Iterator iterator = CollectionsKt.reversed((Iterable) history).iterator();

        Object found;
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            Object candidate = iterator.next();
            if (!(((IDriverHistory) candidate).getRecordStatus() == RecordStatus.InactiveChangeRequested)) {
                continue;
            }

            found = candidate;
            break;
        }

        return (IDriverHistory) found != null;
    }

    /**
     * Groups entries by getUuid into newest-first TreeSets. HistoryTimestampComparator compares
     * only event times, so two entries of one uuid with equal event times count as duplicates and
     * only the first one added is kept.
     */
    private final Map<UUID, SortedSet<IDriverHistory>> mapHistoryByDriver(List<? extends IDriverHistory> history) {

        Map<UUID, SortedSet<IDriverHistory>> temp = new HashMap<UUID, SortedSet<IDriverHistory>>();

        SortedSet<IDriverHistory> list;
        for (IDriverHistory drh : history) {
            list = temp.get(drh.getUuid());
            if (list == null) {
                SortedSet<IDriverHistory> list2 = new TreeSet<IDriverHistory>(HistoryTimestampComparator.INSTANCE);
                list2.add(drh);
                UUID driverID = drh.getUuid();
                // An entry with a null uuid gets a set that is then discarded, so it appears in no
                // group.
                if (driverID != null) {
                    temp.put(driverID, list2);
                }
            } else {
                list.add(drh);
            }
        }

        return temp;
    }

    @Override
    public IDriverHistory getHistoryById(long id) {
        // Returns null when no entry has this local id.
        Iterator iterator = CollectionsKt.reversed((Iterable) this.getHistory()).iterator();

        Object found;
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            Object candidate = iterator.next();
            if (!(((IDriverHistory) candidate).getLocalId() == id)) {
                continue;
            }

            found = candidate;
            break;
        }

        return (IDriverHistory) found;
    }

    @Override
    public List<IDriverHistory> getHistoryByUuid(UUID uuid) {

        List<IDriverHistory> result = null;
        SortedSet<IDriverHistory> set = this.historyByDriver.get(uuid);
        if (set != null) {
            result = CollectionsKt.toList((Iterable) set);
        }

        return result == null ? CollectionsKt.emptyList() : result;
    }

    @Override
    public int getDayOffset(DateTime timestamp) {
        return INSTANCE_INDEX_FINDER.findIndexByStart(this.getHistory(), timestamp);
    }

    @Override
    public int getWeekIndex(DateTime timestamp) {
        return INSTANCE_INDEX_FINDER.findIndexByEnd(this.getHistory(), timestamp);
    }

    @Override
    public DateTime getDayStart(DateTime instant) {
        LocalDate date = instant.toLocalDate();
        int millis = this.getDailyForDate(date).getStartClock().getMillisOfDay();
        DateTime dayStart = instant.minusMillis(millis).withTimeAtStartOfDay().plusMillis(millis);
        return dayStart;
    }

    @Override
    public LocalDate toLocalDate(DateTime instant) {
        LocalDate date = instant.toLocalDate();
        int millis = this.getDailyForDate(date).getStartClock().getMillisOfDay();
        return instant.minusMillis(millis).toLocalDate();
    }

    @Override
    public TriSpan getSpanAt(DateTime instant) {
        IDriverDaily daily = this.getDailyAt(instant);
        DailyHosRules dailyRules = new DailyHosRules(daily, this.getCountry());
        TriSpan span = (this.getCountry() != Country.USA || !dailyRules.hasAsphaltBreakException()) ? (this.getCountry() != Country.USA || !dailyRules.hasHazMatAttendanceBreak() ? this.getOffDutySpan(
                instant) : this.getHazMatBreakSpan(instant, daily)) : this.getAsphaltBreakSpan(instant, daily);


        return span;
    }


    /**
     * Walks Active entries from the instant's day offset back to the start, newest first, and
     * stops at the first deciding entry. An active duty-status entry or the ending note gives zero
     * elapsed; the beginning note gives the time since that entry started. If no entry decides,
     * elapsed is zero. The limit is the daily's break duration.
     */
    private final TriSpan getAsphaltBreakSpan(DateTime instant, IDriverDaily daily) {

        TriSpan ret = null;
        Duration maxDrive = daily.getDriveLimitsFor(this.getCountry()).getBreakDuration();


        Iterator iterator = CollectionsKt.slice(this.getHistory(), (Iterable) RangesKt.downTo(getDayOffset(instant), 0)).iterator();
        List<IDriverHistory> tempList = new ArrayList<IDriverHistory>();

        while (iterator.hasNext()) {
            IDriverHistory h = (IDriverHistory) iterator.next();
            if (h.getRecordStatus() == RecordStatus.Active) {
                tempList.add(h);
            }
        }

        iterator = tempList.iterator();

        while (iterator.hasNext()) {
            IDriverHistory h = (IDriverHistory) iterator.next();

            // Checked before the notes, so an active duty-status entry carrying the beginning note
            // still yields zero.
            if (h.isActiveDutyStatus()) {
                ret = new TriSpan(maxDrive, Duration.ZERO);
                break;
            }

            // Notes are compared for exact equality, so any change in wording or case stops the
            // match.
            if (Intrinsics.areEqual(h.getNote(), "Ending Asphalt 30 Minute OnDuty Break")) {
                ret = new TriSpan(maxDrive, Duration.ZERO);
                break;
            }

            if (Intrinsics.areEqual(h.getNote(), "Beginning Asphalt 30 Minute OnDuty Break")) {
                // Example: a break beginning 12:10 with the instant at 12:35 gives 25 minutes
                // elapsed.
                Duration elapsed = (new Interval(h.getEventTime(), instant)).toDuration();
                ret = new TriSpan(maxDrive, elapsed);
                break;
            }
        }

        if (ret == null) {
            ret = new TriSpan(maxDrive, Duration.ZERO);
        }

        return ret;
    }

    /**
     * Same walk as getAsphaltBreakSpan, keyed on the HazMat in-attendance notes instead of the
     * asphalt ones.
     */
    private final TriSpan getHazMatBreakSpan(DateTime instant, IDriverDaily daily) {
        TriSpan ret = null;
        Duration maxDrive = daily.getDriveLimitsFor(this.getCountry()).getBreakDuration();


        Iterator iterator = CollectionsKt.slice(this.getHistory(), (Iterable) RangesKt.downTo(getDayOffset(instant), 0)).iterator();
        List<IDriverHistory> tempList = new ArrayList<IDriverHistory>();

        while (iterator.hasNext()) {
            IDriverHistory h = (IDriverHistory) iterator.next();
            if (h.getRecordStatus() == RecordStatus.Active) {
                tempList.add(h);
            }
        }

        iterator = tempList.iterator();

        while (iterator.hasNext()) {
            IDriverHistory h = (IDriverHistory) iterator.next();
            if (h.isActiveDutyStatus()) {
                ret = new TriSpan(maxDrive, Duration.ZERO);
                break;
            }

            if (Intrinsics.areEqual(h.getNote(), "Ending HazMat 30 Minute In-attendance Break")) {
                ret = new TriSpan(maxDrive, Duration.ZERO);
                break;
            }

            if (Intrinsics.areEqual(h.getNote(), "Beginning HazMat 30 Minute In-attendance Break")) {
                Duration elapsed = (new Interval(h.getEventTime(), instant)).toDuration();
                ret = new TriSpan(maxDrive, elapsed);
                break;
            }
        }

        if (ret == null) {
            ret = new TriSpan(maxDrive, Duration.ZERO);
        }

        return ret;
    }

    /**
     * Elapsed time of a current break. The limit is the break length the driver picked, kept in
     * the preferences, rather than the daily's.
     */
    private final TriSpan getOffDutySpan(DateTime instant) {
        Duration maxDrive = this.getUserPreferences().getDriveLimit();


        // Walks back from the instant's day offset to the nearest entry with active duty status.
        int index = getDayOffset(instant);
        IDriverHistory lastClosedEntry;
        for (lastClosedEntry = this.getHistory().get(index); !lastClosedEntry.isActiveDutyStatus(); lastClosedEntry = this.getHistory().get(index)) {
            --index;
        }

        // Only a rest-type or personal-conveyance entry whose note contains Break, case-sensitive,
        // counts as an ongoing break; anything else yields zero elapsed.
        if (lastClosedEntry.getEventType().isOtherThanOnDutyOrDriving() || lastClosedEntry.isPersonalConveyance()) {
            if (StringsKt.contains((CharSequence) lastClosedEntry.getNote(), (CharSequence) "Break", false)) {

                // Collects active duty-status entries from that index back to the start, newest
                // first; the loop below keeps their leading run of rest-type entries.
                Iterator iterator = CollectionsKt.slice(this.getHistory(), (Iterable) RangesKt.downTo(index, 0)).iterator();
                List<IDriverHistory> closedEntries = new ArrayList<IDriverHistory>();
                while (iterator.hasNext()) {
                    IDriverHistory entry = (IDriverHistory) iterator.next();
                    if (entry.isActiveDutyStatus()) {
                        closedEntries.add(entry);
                    }
                }

                // the unbroken run of off-duty entries leading back from the last closed one
                List<IDriverHistory> breakEntries = new ArrayList<IDriverHistory>();
                for (IDriverHistory entry : closedEntries) {
                    if (!(entry.getEventType().isOtherThanOnDutyOrDriving() || entry.isPersonalConveyance())) {
                        break;
                    }
                    breakEntries.add(entry);
                }

                // The last element of the newest-first run is the oldest, so elapsed covers the
                // whole run. Example: OffDuty at 10:00, then Sleeper at 10:20 noted Break, with
                // the instant at 10:50, gives 50 minutes.
                IDriverHistory shortEntry = (IDriverHistory) CollectionsKt.lastOrNull(breakEntries);
                // When lastOrNull yields null, elapsed is measured from the last closed entry's start.
                ReadableInstant h2 = (shortEntry == null ? lastClosedEntry : shortEntry).getEventTime();
                ReadableInstant offDutyTime = instant;
                return new TriSpan(maxDrive, new Duration(h2, offDutyTime));
            }
        }

        Duration elapsed = Duration.ZERO;
        return new TriSpan(maxDrive, elapsed);
    }

    /**
     * Sums on-duty and driving time inside the cycle window ending at the instant and pairs it
     * with the daily's cycle duty limit.
     */
    @Override
    public TriSpan getWorkSpan(DateTime instant, IDriverDaily daily) {

        IDriveLimits dailyLimits = daily.getDriveLimitsFor(this.getCountry());

        Duration maxDrive = dailyLimits.getCycleDutyLimit();

        int cycleDays = dailyLimits.getCycleDays().getDays();

        // Example: a 7-day cycle whose current day start is Monday 06:00 starts the window the
        // previous Tuesday 06:00.
        DateTime beginWindow = this.getDayStart(instant).minusDays(cycleDays - 1);


        // A day reset inside the window moves the start up to it. findLastSegmentEnd returns epoch
        // 0 when none exists, so beginWindow is used then.
        ReadableInstant windowStart = (ReadableInstant) TimeFormatter.INSTANCE.laterOf(beginWindow, this.findLastSegmentEnd(instant));

        ReadableInstant windowEnd = instant;
        Interval window = new Interval(windowStart, windowEnd);

        // Lower bound of the scan: 0 unless preferences are locked and a qualifying reset exists.
        int offset = this.findResetStartIndex(instant);

        // Open entries are clipped at the wall-clock time. The window still ends at the instant,
        // so the overlap drops any time after it.
        DateTime now = DateTime.now();


        // Walks from the instant's end-index down to the reset index; if the reset index is
        // higher, the range is empty and the sum stays zero.
        Iterator entries = CollectionsKt.slice(this.getHistory(), (Iterable) RangesKt.downTo(this.getWeekIndex(instant), offset)).iterator();
        Collection wh = new ArrayList();
        int workingDuration;
        while (entries.hasNext()) {
            Object next = entries.next();
            IDriverHistory entry = (IDriverHistory) next;

            // Counts active, non-personal-conveyance Driving or on-duty/yard-moves entries; unlike
            // findResetStartIndex, isYardMoves alone does not qualify.
            workingDuration = entry.isActiveDutyStatus() && !entry.isPersonalConveyance() && (entry.getEventType() == EventType.Driving || entry.getEventType().isOnDutyOrYardMoves()) ? 1 : 0;

            if (workingDuration != 0) {
                wh.add(next);
            }
        }

        List<IDriverHistory> list = (List<IDriverHistory>) wh;

        Duration sum = Duration.ZERO;

        Duration entryDuration;
        ReadableInstant max;
        for (IDriverHistory entry : list) {


            Interval overlapInterval;

            try {
                ReadableInstant eventTime = entry.getEventTime();
                max = TimeFormatter.INSTANCE.earlierOf(now, entry.getEndTimestamp());


                // Joda's Interval throws IllegalArgumentException when the end is before the
                // start, as for an entry starting after now; overlap returns null when the two
                // intervals do not meet.
                overlapInterval = window.overlap(new Interval(eventTime, max));
            } catch (IllegalArgumentException e) {
                Throwable error = (Throwable) (new VtReportErrorException("Illegal Timestamp. h.eventTime: " + entry
                        .getEventTime().toString() + " now: " + now
                        .toString() + " h.endTimestamp: " + entry.getEndTimestamp().toString(), (Throwable) e));
                Crashlytics.logException(error);
                AppLogger.ErrorReporter.report(error);

                overlapInterval = (Interval) null;
            }


            Interval overlap = overlapInterval;
            // overlapDuration decides how much of the clipped interval counts for this entry; a
            // null result is treated as zero.
            if (overlap == null || (entryDuration = DriverHistoryIntervals.INSTANCE.overlapDuration(entry, overlap)) == null) {



                entryDuration = Duration.ZERO;
            }

            sum = sum.plus(entryDuration);
        }

        return new TriSpan(maxDrive, sum);
    }

    @Override
    public void resetFrom(DateTime firstChangeTs) {
        DateTime now = DateTime.now();
        this.setCurrentTime(now);
        this.recalculateLimits(firstChangeTs);
        this.recalculateViolations(firstChangeTs);
    }


    /**
     * Pushes a rest-threshold time later by each yard-move span that starts before the running
     * result, taken in start order. Example: 10:00 with spans 09:00-09:15 and 10:05-10:20 becomes
     * 10:15, then 10:30, because the second span now starts before 10:15. An empty list returns
     * the timestamp unchanged.
     */
    private final DateTime extendByIntervals(List<Interval> intervals, DateTime timestamp) {

        Iterator iterator = CollectionsKt.sortedWith((Iterable) intervals, (Comparator) (new IntervalStartComparator())).iterator();


        DateTime ret = timestamp;

        while (iterator.hasNext()) {
            Object next = iterator.next();
            Interval interval = (Interval) next;
            if (interval.getStart().compareTo((ReadableInstant) ret) < 0) {
                ret = ret.plus((ReadableDuration) interval.toDuration());
            }
        }

        return ret;
    }

    /**
     * Writes weekResetTime, dayResetTime and weekOnDutyTime into rest entries. It then clears any
     * such time that falls past its entry's end, on every active duty-status entry.
     */
    private final void recalculateLimits(DateTime resetTimestamp) {


        // Starts from the nearest work entry at or before the reset timestamp's day offset, or
        // from index 0 when none exists, so the rest run that follows is processed from its start.
        int dayOffset = this.getDayOffset(resetTimestamp);

        Iterator indices = RangesKt.downTo(dayOffset, 0).iterator();

        Object lastOnDutyIndex;

        IDriverHistory h;
        search:
        while (true) {
            while (indices.hasNext()) {
                Object tempLast = indices.next();

                int index = ((Number) tempLast).intValue();
                h = this.getHistory().get(index);
                if (h.isActiveDutyStatus() && (h.getEventType().isOnDutyOrYardMoves() || h.getEventType() == EventType.Driving && !h.isPersonalConveyance() || h.isYardMoves())) {
                    lastOnDutyIndex = tempLast;
                    break search;
                }
            }

            lastOnDutyIndex = null;
            break;
        }

        Integer foundIndex = (Integer) lastOnDutyIndex;
        int previousOnDutyIndex = foundIndex != null ? foundIndex : 0;

        int currentOnDutyIndex = previousOnDutyIndex;

        while (true) {


            // Scanning begins one past the found work entry, so index 0 itself is never treated as
            // the start of a run.
            ++currentOnDutyIndex;

            if (currentOnDutyIndex >= this.getHistory().size()) {
                break;
            }

            h = this.getHistory().get(currentOnDutyIndex);
            // A rest-type entry starts a run: off duty, personal use, sleeper, waiting at site or
            // personal conveyance. All thresholds are measured from this entry's start.
            if (h.isActiveDutyStatus() && (h.getEventType().isOffDutyOrPersonalUse() || h.getEventType() == EventType.Sleeper || h.getEventType() == EventType.WaitingAtSite || h.isPersonalConveyance())) {
                DateTime startTimestamp = h.getEventTime();
                Duration offDuration = Duration.ZERO;
                List<Interval> splitIntervals = new ArrayList<Interval>();
                // The daily and its limits are fixed by the run's first entry, even if the run
                // crosses into another driver-day.
                IDriverDaily daily = this.getDailyAt(h.getEventTime());
                IDriveLimits driveLimits = daily.getDriveLimitsFor(this.getCountry());
                Duration dayReset = driveLimits.getCycleResetLimitFor(daily);
                Duration weekOnDuty = driveLimits.getShiftResetLimit();
                Duration weekReset = driveLimits.getBreakDuration();
                // Steps back so the inner loop's increment revisits the run's first entry.
                --currentOnDutyIndex;

                while (true) {
                    ++currentOnDutyIndex;

                    if (currentOnDutyIndex >= this.getHistory().size()) {
                        break;
                    }

                    IDriverHistory offDutyHistory = this.getHistory().get(currentOnDutyIndex);
                    // Entries without active duty status inside a run are skipped without ending
                    // it.
                    if (offDutyHistory.isActiveDutyStatus()) {
                        if (!offDutyHistory.getEventType().isOffDutyOrPersonalUse() && offDutyHistory.getEventType() != EventType.Sleeper && offDutyHistory.getEventType() != EventType.WaitingAtSite && !offDutyHistory.isPersonalConveyance()) {
                            break;
                        }

                        Calc.Builder calcOffDuty = new Calc.Builder()
                                .remoteId(offDutyHistory.getLocalId())
                                .driverRefId(offDutyHistory.getDriverRefId());

                        // offDuration adds whole entry durations from the run's start, so each
                        // threshold is reached on the entry during which the accumulated rest
                        // passes it.
                        offDuration = offDuration.plus(offDutyHistory.getDuration());

                        splitIntervals.addAll((Collection) offDutyHistory.getYardMovesSpans());

                        // weekResetTime marks when the run reaches the break duration. Example: a
                        // run from 20:00 with a 30-minute break gives its first entry,
                        // 20:00-21:00, the time 20:30. A second entry starting 21:00 fails the
                        // start check below, so only the entry containing the time records it.
                        if (offDuration.compareTo((ReadableDuration) weekReset) >= 0) {
                            DateTime timestamp = startTimestamp.plus((ReadableDuration) weekReset);

                            timestamp = this.extendByIntervals(splitIntervals, timestamp);


                            // Keeps the time only on an entry that starts at or before it.
                            if (timestamp.compareTo(offDutyHistory.getEventTime()) >= 0) {
                                calcOffDuty.weekResetTime(timestamp);
                            }
                        }

                        // dayResetTime is computed only when preferences are locked; otherwise
                        // this pass leaves it unset.
                        if (this.getUserPreferences().isLocked()) {
                            if (offDuration.compareTo((ReadableDuration) dayReset) >= 0) {
                                DateTime timestamp = startTimestamp.plus((ReadableDuration) dayReset);

                                timestamp = this.extendByIntervals(splitIntervals, timestamp);

                                if (timestamp.compareTo(offDutyHistory.getEventTime()) >= 0) {
                                    calcOffDuty.dayResetTime(timestamp);
                                }
                            }
                        }

                        // weekOnDutyTime uses the shift reset limit as its threshold.
                        if (offDuration.compareTo((ReadableDuration) weekOnDuty) >= 0) {
                            DateTime timestamp = startTimestamp.plus((ReadableDuration) weekOnDuty);

                            timestamp = this.extendByIntervals(splitIntervals, timestamp);

                            if (timestamp.compareTo(offDutyHistory.getEventTime()) >= 0) {
                                calcOffDuty.weekOnDutyTime(timestamp);
                            }
                        }


                        // Replaces the whole Calc. The builder holds only the ids and the times
                        // that passed, so any violations or warnings on this entry are not carried
                        // over.
                        offDutyHistory.setCalc(calcOffDuty.build());
                    }
                }
            }

        }


        // Second pass over every active duty-status entry in the list, not only the recalculated
        // range.
        Collection closedHistory = new ArrayList();
        for (IDriverHistory entry : this.getHistory()) {
            if (entry.isActiveDutyStatus()) {
                closedHistory.add(entry);
            }
        }

        Iterator iterator = closedHistory.iterator();
        while (iterator.hasNext()) {
            Object historyI = iterator.next();
            IDriverHistory histItem = (IDriverHistory) historyI;

            // calculated times that fall after the end of the entry are cleared
            DateTime drivingStartTime = histItem.getCalc().getWeekResetTime() != null
                    && histItem.getCalc().getWeekResetTime().compareTo((ReadableInstant) histItem.getEndTimestamp()) <= 0 ? histItem
                    .getCalc().getWeekResetTime() : (DateTime) null;


            DateTime onDutyStartTime = histItem.getCalc().getDayResetTime() != null
                    && histItem.getCalc().getDayResetTime().compareTo((ReadableInstant) histItem.getEndTimestamp()) <= 0 ? histItem
                    .getCalc().getDayResetTime() : (DateTime) null;


            DateTime offDutyStartTime = histItem.getCalc().getWeekOnDutyTime() != null
                    && histItem.getCalc().getWeekOnDutyTime().compareTo((ReadableInstant) histItem.getEndTimestamp()) <= 0 ? histItem
                    .getCalc().getWeekOnDutyTime() : (DateTime) null;


            // Rebuilds the Calc with the trimmed times while copying the ids, violations and
            // warnings; each such entry must already have a non-null Calc.
            histItem.setCalc(new Calc.Builder().weekResetTime(drivingStartTime).dayResetTime(onDutyStartTime).weekOnDutyTime(offDutyStartTime)
                    .remoteId(histItem.getCalc().getRemoteId()).violations(histItem.getCalc().getViolations())
                    .driverRefId(histItem.getCalc().getDriverRefId()).warnings(histItem.getCalc().getWarnings()).build());


        }

    }

    /**
     * @param resetTimestamp closed entries that begin or end on or after this marker will be subject to recalculation
     */
    private final void recalculateViolations(DateTime resetTimestamp) {


        // The start is at least 1, so index 0 is never evaluated; with unlocked preferences
        // findResetStartIndex gives 0 and the scan starts at 1.
        int startIndex = Math.max(1, this.findResetStartIndex(resetTimestamp));
        // until excludes the size, so the slice runs through the last entry.
        List list = CollectionsKt.slice(this.getHistory(), RangesKt.until(Math.max(startIndex, 1), this.getHistory().size()));

        Collection collection = (Collection) (new ArrayList());
        Iterator entries = list.iterator();

        while (entries.hasNext()) {
            Object h = entries.next();
            IDriverHistory histItem = (IDriverHistory) h;
            // Keeps active duty-status entries that end or begin at or after the reset timestamp.
            if (histItem.isActiveDutyStatus() && (resetTimestamp.compareTo((ReadableInstant) histItem.getEndTimestamp()) <= 0
                    || resetTimestamp.compareTo(histItem.getEventTime()) <= 0)) {

                collection.add(h);
            }
        }

        Iterator iterator = ((Iterable) collection).iterator();

        while (iterator.hasNext()) {
            Object histItem = iterator.next();
            IDriverHistory histItem1 = (IDriverHistory) histItem;
            DateTime endTime;
            // An entry whose end is the max date is still open, so evaluation runs up to the
            // wall-clock time.
            if (Intrinsics.areEqual(histItem1.getEndTimestamp(),
                    TimeFormatter.INSTANCE.getMaxDate())) {
                endTime = DateTime.now();
            } else {
                endTime = histItem1.getEndTimestamp();
            }

            SortedSet violations;
            SortedSet warnings;
            SortedSet<IDriverViolation> violationSoFar;
            SortedSet<IDriverWarning> warningsSofar;
            Map<DrivingRuleType, IDriverViolation> firstviolationsMap;
            Map<DrivingRuleType, IDriverWarning> firstviolationsMap1;


            // Starts at the driver-day containing the entry's start. Example with a 00:00 day
            // start: an entry from 22:00 Monday to 08:00 Tuesday is evaluated at 23:59:59.999
            // Monday and at 08:00 Tuesday.
            DateTime startTime = this.getDayStart(histItem1.getEventTime());
            violations = new TreeSet();
            warnings = new TreeSet();
            // evaluate the rules once per day covered by the entry
            while (startTime.compareTo((ReadableInstant) endTime) <= 0) {
                Duration oneMilli = Duration.millis(1L);
                // The last millisecond of the driver-day, so each evaluation instant stays inside
                // one day.
                DateTime endTime2 = startTime.plusDays(1).minus((ReadableDuration) oneMilli);
                ViolationsAndWarnings vw = this.evaluateRules(histItem1, TimeFormatter.INSTANCE.earlierOf(endTime, endTime2));
                violationSoFar = vw.getViolations();
                warningsSofar = vw.getWarnings();
                violations.addAll((Collection) violationSoFar);
                warnings.addAll((Collection) warningsSofar);
                startTime = startTime.plusDays(1);
            }

            // Keeps only the first violation and the first warning per rule type, in the sets'
            // natural order; later ones of the same type are dropped.
            firstviolationsMap = new HashMap();
            firstviolationsMap1 = new HashMap();
            Iterator i = violations.iterator();
            while (i.hasNext()) {
                IDriverViolation violation = (IDriverViolation) i.next();
                if (firstviolationsMap.get(violation.getDrivingRuleType()) == null) {
                    firstviolationsMap.put(violation.getDrivingRuleType(), violation);
                }

            }
            i = warnings.iterator();
            while (i.hasNext()) {
                IDriverWarning warning = (IDriverWarning) i.next();
                if (firstviolationsMap1.get(warning.getDrivingRuleType()) == null) {
                    firstviolationsMap1.put(warning.getDrivingRuleType(), warning);

                }

            }

            // Rebuilds the Calc with the existing reset times and the local id as remote id, so
            // the times written by recalculateLimits survive.
            histItem1.setCalc(new Calc.Builder().weekResetTime(histItem1.getCalc().getWeekResetTime())
                    .dayResetTime(histItem1.getCalc().getDayResetTime()).weekOnDutyTime(histItem1.getCalc().getWeekOnDutyTime())
                    .remoteId(histItem1.getLocalId()).driverRefId(histItem1.getDriverRefId())
                    .violations((SortedSet) (new TreeSet(firstviolationsMap.values())))
                    .warnings((SortedSet) (new TreeSet(firstviolationsMap1.values()))).build());
        }
    }


    /**
     * Runs every rule from getRules against one entry at one instant and returns the violations
     * found and the warnings due. Along the way it may attach a projected violation or an elapsed
     * value directly to the entry.
     */
    private final ViolationsAndWarnings evaluateRules(IDriverHistory histRulesToTest, DateTime instant) {


        SortedSet violations = new TreeSet();
        SortedSet warnings = new TreeSet();

        // At exactly a day start the instant closes the previous driver-day, so the previous day's
        // daily is used.
        IDriverDaily day = Intrinsics.areEqual(this.getDayStart(instant), instant) ? this.getDailyAt(instant.minusDays(1)) : this.getDailyAt(instant);
        DailyHosRules dailyRuleSet = new DailyHosRules(day, this.getCountry());

        // Emergency conditions on the daily, or an entry shorter than one minute, yield empty
        // results and leave the entry untouched.
        if (dailyRuleSet.hasEmergencyConditions()) {
            return new ViolationsAndWarnings(violations, warnings);
        } else if ((new Duration(histRulesToTest.getEventTime(), histRulesToTest.getEndTimestamp())).compareTo((ReadableDuration) Duration.standardMinutes(1L)) < 0) {
            return new ViolationsAndWarnings(violations, warnings);
        } else {
            histRulesToTest.addViolation((IDriverViolation) null);


            for (IDrivingRule rule : this.getRules(day)) {

                // getTimeLeft may be negative once the limit has been passed.
                Duration elapsed = rule.computeSpan(histRulesToTest, instant, day).getTimeLeft();


                // For rest-type or personal-conveyance entries only the Canadian daily off-duty
                // rule acts. It produces no violation or warning, only an elapsed value on the
                // entry.
                if (histRulesToTest.getEventType().isOtherThanOnDutyOrDriving() || histRulesToTest
                        .isPersonalConveyance()) {
                    // Example: a time left of -30 minutes on an entry that has run 45 minutes by
                    // the instant sums to +15, so elapsed is set; the preferences must also not be
                    // in sync.
                    if (rule.getRuleType() == DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS && elapsed
                            .compareTo((ReadableDuration) Duration.ZERO) < 0 && !this
                            .getUserPreferences().isInSync()
                            && histRulesToTest.getDurationUntil(instant).plus((ReadableDuration) elapsed)
                            .compareTo((ReadableDuration) Duration.ZERO) >= 0) {
                        histRulesToTest.setElapsed(elapsed);
                    }

                } else {
                    // Exempt rules are skipped entirely, including their warnings.
                    if (rule instanceof ExemptRule) {
                        continue;
                    }

                    // A shortfall of at least one minute is a violation; smaller negatives are
                    // treated as not yet violated.
                    if (elapsed.compareTo((ReadableDuration) Duration.standardMinutes(-1L)) <= 0) {
                        // Example: an instant of 14:00 with -90 minutes left puts the violation at
                        // 12:30; if the entry began at 13:00, it is moved to 13:00.
                        DateTime whenViolationOccurred = instant.plus((ReadableDuration) elapsed);
                        if (whenViolationOccurred.compareTo((ReadableInstant) histRulesToTest.getEventTime()) < 0) {
                            whenViolationOccurred = histRulesToTest.getEventTime();
                        }

                        String message = (String) rule.getLimitValue(histRulesToTest, instant, day);
                        DrivingRuleType ruleType = rule.getRuleType();

                        String cfrCode = rule.getViolationMessage(histRulesToTest, instant, day, whenViolationOccurred);


                        String who = rule.getRuleName();
                        String where = (String) rule
                                .getViolationLabel(histRulesToTest, instant, day, whenViolationOccurred);
                        violations
                                .add(new DriverViolation(message, ruleType, cfrCode,
                                        whenViolationOccurred, who, where));
                    } else if (!Intrinsics.areEqual(elapsed, TimeFormatter.INSTANCE.getMaxDuration())) {
                        // Unless the rule reports the max duration as time left, the projected
                        // violation time is attached to the entry when it is earlier than the one
                        // already there.
                        DateTime timeWhenNextViolationWillOccur = instant.plus((ReadableDuration) elapsed);
                        if (histRulesToTest.getViolation() == null || histRulesToTest.getViolation().getTimestamp().compareTo(
                                (ReadableInstant) timeWhenNextViolationWillOccur) > 0) {

                            String message = rule.getLimitValue(histRulesToTest, instant, day);
                            DrivingRuleType ruleType = rule.getRuleType();

                            String cfrCode = rule.getViolationMessage(histRulesToTest, instant, day, timeWhenNextViolationWillOccur);

                            String who = rule.getRuleName();
                            String where = (String) rule
                                    .getViolationLabel(histRulesToTest, instant, day, timeWhenNextViolationWillOccur);
                            histRulesToTest
                                    .addViolation((IDriverViolation) (new DriverViolation(message, ruleType, cfrCode,
                                            timeWhenNextViolationWillOccur, who, where)));
                        }
                    }



                    // Five thresholds give four bands. A negative time left fits none, so a rule
                    // never gives both a violation and a warning for the same entry.
                    int warningsLength = this.warningThresholds.length - 1;


                    for (int i = 0; i < warningsLength; ++i) {
                        Duration smallEndPoint = this.warningThresholds[i + 1];
                        Duration largeEndPoint = this.warningThresholds[i];
                        // Example: 45 minutes left falls in [31m, 1h1m), so the warning is stamped
                        // at the instant plus 45 minutes and carries 1h1m as its band.
                        if (elapsed.compareTo((ReadableDuration) smallEndPoint) >= 0 && elapsed
                                .compareTo((ReadableDuration) largeEndPoint) < 0) {

                            DateTime timeWhenViolationWillOccur = instant.plus((ReadableDuration) elapsed);

                            DrivingRuleType ruleType = rule.getRuleType();

                            String message = rule.getWarningMessage(histRulesToTest, instant, day, timeWhenViolationWillOccur);

                            String who = rule.getRuleName();
                            warnings
                                    .add(new DriverWarning(ruleType, message, timeWhenViolationWillOccur, who, largeEndPoint));
                        }
                    }
                }
            }

            return new ViolationsAndWarnings(violations, warnings);
        }

    }

    /**
     * Immutable triple of drive, on-duty and elapsed durations with field-wise, null-tolerant
     * equality.
     */
    protected static final class DriveOnDutyElapsed {
        private final Duration drive;
        private final Duration onDuty;
        private final Duration elapsed;

        public DriveOnDutyElapsed(Duration drive, Duration onDuty, Duration elapsed) {
            super();
            this.drive = drive;
            this.onDuty = onDuty;
            this.elapsed = elapsed;
        }

        public final Duration getDrive() {
            return this.drive;
        }

        public final Duration getOnDuty() {
            return this.onDuty;
        }

        public final Duration getElapsed() {
            return this.elapsed;
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (this != other) {
                if (other instanceof BaseHosAlgorithm.DriveOnDutyElapsed) {
                    BaseHosAlgorithm.DriveOnDutyElapsed that = (BaseHosAlgorithm.DriveOnDutyElapsed) other;
                    if (Intrinsics.areEqual(this.drive, that.drive) && Intrinsics.areEqual(this.onDuty, that.onDuty) && Intrinsics.areEqual(this.elapsed,
                            that.elapsed)) {
                        result = true;
                    }
                }
            } else {
                result = true;
            }

            return result;
        }

        @Override
        public int hashCode() {
            Duration field = this.drive;
            // Combines the fields with the usual 31 multiplier; null fields contribute 0.
            int hash = (field != null ? field.hashCode() : 0) * 31;
            field = this.onDuty;
            int result = ((field != null ? field.hashCode() : 0) + hash) * 31;
            field = this.elapsed;
            return result + (field != null ? field.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "DriveOnDutyElapsed(drive=" + this.drive + ", onDuty=" + this.onDuty + ", elapsed=" + this.elapsed + ")";
        }
    }

    /**
     * Result pair from evaluateRules; the sets are held as given, not copied.
     */
    private static final class ViolationsAndWarnings {
        private final SortedSet<IDriverViolation> violations;
        private final SortedSet<IDriverWarning> warnings;

        public final SortedSet<IDriverViolation> getViolations() {
            return this.violations;
        }

        public final SortedSet<IDriverWarning> getWarnings() {
            return this.warnings;
        }

        public ViolationsAndWarnings(SortedSet<IDriverViolation> violations, SortedSet<IDriverWarning> warnings) {
            super();
            this.violations = violations;
            this.warnings = warnings;
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (this != other) {
                if (other instanceof BaseHosAlgorithm.ViolationsAndWarnings) {
                    BaseHosAlgorithm.ViolationsAndWarnings that = (BaseHosAlgorithm.ViolationsAndWarnings) other;
                    if (Intrinsics.areEqual(this.violations, that.violations) && Intrinsics.areEqual(this.warnings, that.warnings)) {
                        result = true;
                    }
                }
            } else {
                result = true;
            }

            return result;
        }

        @Override
        public int hashCode() {
            SortedSet field = this.violations;
            int hash = (field != null ? field.hashCode() : 0) * 31;
            field = this.warnings;
            return hash + (field != null ? field.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "ViolationsAndWarnings(violations=" + this.violations + ", warnings=" + this.warnings + ")";
        }
    }

    /**
     * Binary searches over a history list; holds no state, so the shared instance serves any
     * algorithm.
     */
    public static final class HistoryIndexFinder {
        private HistoryIndexFinder() {
        }

        /**
         * The marker argument is ignored; it only gives outside code a way to reach the private
         * constructor.
         */
        public HistoryIndexFinder(DefaultConstructorMarker marker) {
            this();
        }

        // Binary search by start time; returns the first entry starting at the timestamp, or the entry in effect at it.
        public final int findIndexByStart(List<? extends IDriverHistory> historyList, DateTime timestamp) {
            // Requires the list sorted ascending by getEventTime. Example with starts 8:00,
            // 9:00, 10:00: 9:30 gives 1, 9:00 gives 1, 7:00 gives 0.
            int startIndex = 0;
            // An empty list gives endIndex -1, the search loop is skipped, and the result is 0.
            int endIndex = historyList.size() - 1;
            int middleIndex = (endIndex + startIndex) / 2;

            DateTime localDateTime;
            while (startIndex <= endIndex) {
                localDateTime = ((IDriverHistory) historyList.get(middleIndex)).getEventTime();
                if (localDateTime.compareTo((ReadableInstant) timestamp) < 0) {
                    startIndex = middleIndex + 1;
                } else {
                    // Reached only when the middle entry starts exactly at the timestamp; the
                    // search stops and the walk below finds the first equal entry.
                    if (localDateTime.compareTo((ReadableInstant) timestamp) <= 0) {
                        break;
                    }

                    endIndex = middleIndex - 1;
                }

                // Java division truncates toward zero, so (0 + -1) / 2 is 0 and the walk below
                // still ends at 0.
                middleIndex = (startIndex + endIndex) / 2;
            }

            // Steps back past entries starting at or after the timestamp. Example with starts
            // 8:00, 9:00, 9:00, 10:00 and timestamp 9:00: the search stops on a 9:00 entry and the
            // walk returns 1. A timestamp after every start returns the last index.
            while (true) {
                --middleIndex;
                if (middleIndex < 0 || ((IDriverHistory) historyList.get(middleIndex)).getEventTime()
                        .compareTo((ReadableInstant) timestamp) < 0) {
                    return middleIndex + 1;
                }
            }
        }

        // Binary search by end time; moves forward past entries ending at or before the timestamp.
        public final int findIndexByEnd(List<? extends IDriverHistory> historyList, DateTime timestamp) {
            // Requires ascending getEndTimestamp. Example with ends 9:00, 10:00, 11:00: 9:30 gives
            // 1, 10:00 gives 2, 12:00 gives 2.
            int startIndex = 0;
            // An empty list returns 0 through the walk below, which stops at once because index 1
            // is past the size.
            int endIndex = historyList.size() - 1;
            int middleIndex = (endIndex + startIndex) / 2;

            DateTime localDateTime;
            while (startIndex <= endIndex) {
                localDateTime = ((IDriverHistory) historyList.get(middleIndex)).getEndTimestamp();
                if (localDateTime.compareTo((ReadableInstant) timestamp) < 0) {
                    startIndex = middleIndex + 1;
                } else {
                    // Reads the same end timestamp again; equality stops the search.
                    if (((IDriverHistory) historyList.get(middleIndex)).getEndTimestamp().compareTo((ReadableInstant) timestamp) <= 0) {
                        break;
                    }

                    endIndex = middleIndex - 1;
                }

                middleIndex = (startIndex + endIndex) / 2;
            }

            // Steps forward over entries ending at or before the timestamp. Example with ends
            // 9:00, 10:00, 10:00, 11:00 and timestamp 10:00: the walk passes both 10:00 entries
            // and returns 3. A timestamp before every end returns 0.
            while (true) {
                ++middleIndex;
                if (middleIndex >= historyList.size() || ((IDriverHistory) historyList.get(middleIndex - 1)).getEndTimestamp()
                        .compareTo((ReadableInstant) timestamp) > 0) {
                    return middleIndex - 1;
                }
            }
        }
    }
}
