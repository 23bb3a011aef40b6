package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.hos.calc.BaseHosAlgorithm;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.commands.log.DailyLogEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Utility functions over driver history records.
 */
public final class HistoryUtils {
    private static final String TAG = "l";

    public static final String getTag() {
        return TAG;
    }


        /**
         * Gets the index of the previous closed history record lower than instant.
         *
         * @param historyList A sorted list of history records.
         * @param instant     The point to search back from.
         * @return The index of the record.
         */
        public static int findPrevHistoryIndex(List<? extends IDriverHistory> historyList,
                                              DateTime instant) {
            // The list must be sorted by time updated. The search starts from the end index for
            // instant and walks backward, because records at or after that index may be open or
            // may not start before instant.
            int startIndex = BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByEnd(historyList, instant);

            for (int i = startIndex; i >= 0; i--) {
                IDriverHistory history = historyList.get(i);
                // The comparison is strict, so a closed record updated exactly at instant is
                // skipped.
                if (history.isActiveDutyStatus() && history.getEventTime().compareTo(instant) < 0) {
                    return i;
                }
            }

            // Reaching the front without a match throws instead of returning -1, so callers must
            // be sure a closed record exists before instant.
            throw new RuntimeException(HistoryUtils.TAG + " getPrevHist");
        }

        /**
         * Gets the index of the next closed history record greater than instant.
         *
         * @param historyList     A sorted list of history records.
         * @param instant         The point to search forward from.
         * @param includeInactive Should we include inactive events.
         * @return The index of the record, or null if there is none.
         */
        public static Integer findNextActiveHistoryIndex(List<? extends IDriverHistory> historyList,
                                                        DateTime instant,
                                                        boolean includeInactive) {
            // Scans forward from the start index for instant. The comparison below is strict, so a
            // record updated exactly at instant never matches.
            int startIndex = BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByStart(historyList, instant);

            for (int i = startIndex; i < historyList.size(); i++) {
                IDriverHistory history = historyList.get(i);
                if (history.isActiveDutyStatus()
                        && (history.getRecordStatus() == RecordStatus.Active || includeInactive)
                        && history.getEventTime().compareTo(instant) > 0) {
                    return i;
                }
            }

            // Null rather than -1; unboxing the result without a check throws
            // NullPointerException.
            return null;
        }

        /**
         * Is the driver in an automatic driving record at historyTimestamp.
         *
         * @param historyList      The history list to look within.
         * @param historyTimestamp The instant to check.
         * @param instant          Used as the end of the driving record when it has no record date.
         * @return isDriving Is the driver driving at historyTimestamp
         */
        public static boolean isDrivingAt(List<? extends IDriverHistory> historyList,
                                         DateTime historyTimestamp,
                                         DateTime instant) {
            int startIndex = BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByStart(historyList, historyTimestamp);

            // Open records are stepped over backward. A closed record must exist at or before the
            // start index, otherwise get(-1) throws IndexOutOfBoundsException.
            IDriverHistory prev = historyList.get(startIndex);
            while (!prev.isActiveDutyStatus()) {
                prev = historyList.get(--startIndex);
            }

            // Both bounds are strict, and an open-ended record ends at instant. Example: auto
            // driving from 10:00 with no record date and instant 11:00 gives true at 10:30 but
            // false at 10:00 and at 11:00.
            if (
                    prev.getEventType() == EventType.Driving
                            && prev.getRecordOrigin() == RecordOrigin.Auto
                            && prev.getEventTime().compareTo(historyTimestamp) < 0
                            && (prev.getAutoEventEndTimestamp() != null ? prev.getAutoEventEndTimestamp() : instant).compareTo(historyTimestamp) > 0
                    ) {

                return true;
            }
            return false;
        }

        /**
         * Does the driver need or is currently taking a Asphalt or HazMat break.
         *
         * @return True if we have just started taking a break or the driver must already
         *         be in the middle of taking a break.
         */
        public static boolean needsBreak(IHosAlgorithm hosAlg) {
            IDriverHistory currentHistory = hosAlg.getCurrentHistory();
            IDriverHistory latestHistory = hosAlg.getLatestHistory();

            // The "Break" match is case-sensitive and is checked on the current record only.
            boolean isInBreak = currentHistory.getEventType().isOtherThanOnDutyOrDriving()
                    && currentHistory.getNote().contains("Break");
            // Break-start remarks are checked on the latest record, so a just-logged start remark
            // counts before any status change.
            return (isInBreak
                    || isHazMatBreakStart(latestHistory)
                    || isAsphaltBreakStart(latestHistory));
        }

        /**
         * Gets the history records that overlap the given range, filtered by regulation mode,
         * status, event type and remark text.
         *
         * @param historyList               A list of history records to use in the calculation
         * @param beginTime                 The start of the range.
         * @param endTime                   The end of the range.
         * @param excludeCrossedInto        Should we exclude remarks that show location changes (crossed into ...)
         * @param excludeStartOfDayOdometer Should we exclude start of day odometer remarks
         * @return The history between these periods.
         */
        public static List<IDriverHistory> getHistoryInRange(List<? extends IDriverHistory> historyList,
                                                            DateTime beginTime,
                                                            DateTime endTime,
                                                            boolean excludeCrossedInto,
                                                            boolean excludeStartOfDayOdometer) {
            int firstStartHistIndex = BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByStart(historyList, beginTime);

            // Backs up over zero-length and inactive records to the first active record with
            // off-duty time, which may begin before beginTime and still overlap the range. Index 0
            // is included without being checked.
            while (firstStartHistIndex > 0) {
                IDriverHistory prevHist = historyList.get(firstStartHistIndex);

                if (prevHist.getDuration().isEqual(Duration.ZERO)
                        || prevHist.getRecordStatus() != RecordStatus.Active) {

                    firstStartHistIndex--;
                } else {
                    break;
                }
            }

            int lastEndHistIndex = BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByEnd(historyList, endTime);

            // Always advances at least once, then skips trailing zero-length or inactive records.
            // subList's end is exclusive. Example: end index 5, zero-length records 6 and 7,
            // active record 8 gives records up to 7.
            do {
                ++lastEndHistIndex;
            } while (lastEndHistIndex < historyList.size()
                    && (historyList.get(lastEndHistIndex).getDuration().isEqual(Duration.ZERO)
                    || historyList.get(lastEndHistIndex).getRecordStatus() != RecordStatus.Active));

            // Joda throws IllegalArgumentException when endTime is before beginTime. contains() is
            // half-open: beginTime is inside, endTime is not.
            Interval nullSafeInterval = new Interval(beginTime, endTime);
            Iterable iterable = historyList.subList(firstStartHistIndex, lastEndHistIndex);

            Collection destination = new ArrayList();

            for (Object element : iterable) {
                IDriverHistory history = (IDriverHistory) element;

                boolean isWithinHistoryRange = nullSafeInterval.contains(history.getEventTime());
                // Both bounds are strict, so an original time equal to either end of the range
                // does not count.
                boolean isLoggedLater = history.getEndTimestamp().compareTo(nullSafeInterval.getStart()) > 0
                        && history.getEndTimestamp().compareTo(nullSafeInterval.getEnd()) < 0;
                // the record's own span covers the whole range
                boolean isExtremeCase = (new Interval(history.getEventTime(), history.getEndTimestamp()))
                        .contains(nullSafeInterval);
                // The Interval above throws if any record in the sublist has an original time
                // earlier than its time updated.
                boolean isInHistoryInterval = (isWithinHistoryRange || isLoggedLater) || isExtremeCase;
                if (isInHistoryInterval) {
                    destination.add(element);
                }
            }

            List<IDriverHistory> result = new ArrayList<>();

            for (Object element : destination) {
                IDriverHistory h = (IDriverHistory) element;

                // Note the precedence: `a || b && c` is `a || (b && c)`. In ELD mode every
                // non-remark passes, inactive ones included, and remarks are dropped only by the
                // two flags. Otherwise records must be active and not Inter or InterRP. The listed
                // remarks are always dropped there, "Crossed into" included whatever its flag;
                // only the odometer remark follows its flag.
                if (h.getRegulationMode() == RegulationMode.ELD
                        ? h.getEventType() != EventType.Remark
                        || (!excludeCrossedInto || !h.getNote().startsWith("Crossed into "))
                        && (!excludeStartOfDayOdometer || !h.getNote().startsWith("Start of day odometer:"))
                        : h.getRecordStatus() == RecordStatus.Active
                        && h.getEventType() != EventType.Inter
                        && h.getEventType() != EventType.InterRP
                        && (h.getEventType() != EventType.Remark
                        || !h.getNote().contains("Pre-trip DVIR")
                        && !h.getNote().contains("Carrier Information Changed")
                        && !h.getNote().contains("Switched trailer ")
                        && !h.getNote().contains("Switched vehicle ")
                        && !h.getNote().startsWith("Crossed into ")
                        && !h.getNote().startsWith("Beginning HazMat 30 Minute In-attendance Break")
                        && !h.getNote().startsWith("Ending HazMat 30 Minute In-attendance Break")
                        && !h.getNote().startsWith("Off Road")
                        && !h.getNote().startsWith("On Road")
                        && (!excludeStartOfDayOdometer || !h.getNote().startsWith("Start of day odometer:"))
                        && !h.getNote().startsWith("Start Toll Road")
                        && !h.getNote().startsWith("End Toll Road")
                        && !h.getNote().startsWith(DailyLogEvent.DailyLogAction.DRIVER_AUTHENTICATE.getText())
                        && !h.getNote().startsWith(DailyLogEvent.DailyLogAction.DRIVER_UNAUTHENTICATE.getText()))) {
                    result.add(h);
                }
            }

            return result;
        }

        /**
         * Compares the algorithm's index for the start of the daily with its index for one day later.
         */
        public static boolean isSameDayAsNext(IUserSession userSession, IDriverDaily daily) {
            IHosAlgorithm hosAlgorithm = userSession.getHosAlgorithm();
            DateTime startOfDay = daily.getStartTime();
            // plusDays keeps the local time of day, so across a DST change the span is 23 or 25
            // hours.
            DateTime endOfDay = startOfDay.plusDays(1);
            return hosAlgorithm.getDayOffset(startOfDay) == hosAlgorithm.getWeekIndex(endOfDay);
        }

        public static List<IDriverViolation> getViolationsInInterval(List<? extends IDriverHistory> historyList, Interval interval) {
            ArrayList<IDriverViolation> violationsInInterval = new ArrayList<>();

            for (IDriverHistory hist : historyList) {
                // Violations on inactive records are neither returned nor checked.
                if (hist.getRecordStatus() != RecordStatus.Active) {
                    continue;
                }
                Iterator iterator = hist.getCalc().getViolations().iterator();

                while (iterator.hasNext()) {
                    IDriverViolation violation = (IDriverViolation) iterator.next();
                    // Half-open: a violation exactly at the interval's end is excluded.
                    if (interval.contains(violation.getTimestamp())) {
                        violationsInInterval.add(violation);
                    }

                    // The check runs on every violation of an active record, including those
                    // outside the interval. One empty label or tooltip aborts the whole call, and
                    // the labels and tooltips are what ViolationCircles displays.
                    if (TextUtils.isEmpty(violation.getIconLabel()) || TextUtils.isEmpty(violation.getToolTipText())) {
                        throw new IllegalArgumentException("Illegal violation error.");
                    }
                }
            }
            return violationsInInterval;
        }

        /**
         * For an event that is not off duty, sleeper, waiting, PU or PC, walks backward over the
         * preceding off duty, sleeper, waiting and PC records and checks whether they add up to
         * the required break.
         *
         * @param hosAlg Current HOS alg.
         * @param h      The event to examine.
         * @return True if the preceding off time is at least the required break.
         */
        public static boolean hasQualifyingBreak(IHosAlgorithm hosAlg, IDriverHistory h) {
            // PU events are not examined here, and PU records are not counted in the backward walk
            // below.
            if (h.getEventType() != EventType.OffDuty
                    && h.getEventType() != EventType.Sleeper
                    && h.getEventType() != EventType.WaitingAtSite
                    && h.getEventType() != EventType.PersonalUse
                    && !h.isPersonalConveyance()) {
                Duration dailyOffDuration = hosAlg.getDailyAt(h.getEventTime())
                        .getDriveLimitsFor(hosAlg.getCountry())
                        .getBreakDuration();
                Duration totalOffTime = Duration.ZERO;
                // The value is used as an index into getHistory(); the walk starts at the record
                // before h.
                int currentIndex = hosAlg.getDayOffset(h.getEventTime()) - 1;

                while (currentIndex >= 0) {
                    IDriverHistory currentEvent = hosAlg.getHistory().get(currentIndex);

                    // Zero-length and inactive records are skipped without ending the run.
                    if (currentEvent.getDuration().isEqual(Duration.ZERO)
                            || currentEvent.getRecordStatus() != RecordStatus.Active) {

                        currentIndex--;
                    } else {
                        if (currentEvent.getEventType() == EventType.OffDuty
                                || currentEvent.getEventType() == EventType.Sleeper
                                || currentEvent.getEventType() == EventType.WaitingAtSite
                                || currentEvent.isPersonalConveyance()) {
                            // Each span runs from time updated to original time. Example: off duty
                            // 10:00–10:20 plus sleeper 10:20–10:35 gives 35 minutes, enough for a
                            // 30-minute requirement.
                            totalOffTime = totalOffTime.plus(new Duration(currentEvent.getEventTime(), currentEvent.getEndTimestamp()));
                            currentIndex--;
                        } else {
                            // The first active record of any other type ends the run.
                            break;
                        }
                    }
                }

                // An exactly equal total qualifies. With nothing before h, the result is true only
                // when the requirement is zero.
                return !totalOffTime.isShorterThan(dailyOffDuration);
            }
            return false;
        }

        /**
         * For an event that is not off duty, sleeper, waiting, PU or PC, walks backward over the
         * preceding off duty type and PC records and checks whether they add up to the required
         * off duty break.
         *
         * @param hosAlg Current HOS alg.
         * @param h      The event to examine.
         * @return True if the preceding off time is at least the required off duty break.
         */
        public static boolean hasQualifyingOffDutyBreak(IHosAlgorithm hosAlg, IDriverHistory h) {
            if (h.getEventType() != EventType.OffDuty
                    && h.getEventType() != EventType.Sleeper
                    && h.getEventType() != EventType.WaitingAtSite
                    && h.getEventType() != EventType.PersonalUse
                    && !h.isPersonalConveyance()) {
                Duration dailyOffDuration = hosAlg.getDailyAt(h.getEventTime())
                        .getDriveLimitsFor(hosAlg.getCountry())
                        .getShiftResetLimit();
                Duration totalOffTime = Duration.ZERO;

                int i = hosAlg.getDayOffset(h.getEventTime()) - 1;

                while (i >= 0) {
                    IDriverHistory hist = hosAlg.getHistory().get(i);

                    if (hist.getDuration().isEqual(Duration.ZERO)
                            || hist.getRecordStatus() != RecordStatus.Active) {

                        i--;
                    } else {
                        // Counts whatever isOtherThanOnDutyOrDriving accepts, rather than the
                        // fixed list in hasQualifyingBreak.
                        if (hist.getEventType().isOtherThanOnDutyOrDriving()
                                || hist.isPersonalConveyance()) {
                            totalOffTime = totalOffTime.plus(new Duration(hist.getEventTime(), hist.getEndTimestamp()));
                            i--;
                        } else {
                            break;
                        }
                    }
                }

                return !totalOffTime.isShorterThan(dailyOffDuration);
            }
            return false;
        }

        /**
         * For an on duty or driving event that is not PC, walks backward over the preceding
         * off duty, sleeper, waiting, PU and PC records and checks whether they add up to the
         * daily's required break.
         *
         * @return True if the preceding off time is at least the required daily break.
         */
        public static boolean hasQualifyingDailyBreak(IHosAlgorithm hosAlg, IDriverHistory h) {
            // The gate comes from the event type's own test, not from an explicit list.
            if (!h.getEventType().isOtherThanOnDutyOrDriving()
                    && !h.isPersonalConveyance()) {
                IDriverDaily daily = hosAlg.getDailyAt(h.getEventTime());
                // The requirement depends on the daily itself, not only on the country.
                Duration dailyOffDuration = daily.getDriveLimitsFor(hosAlg.getCountry()).getCanDailyOffDutyLimitFor(daily);
                Duration totalOffTime = Duration.ZERO;

                int i = hosAlg.getDayOffset(h.getEventTime()) - 1;

                while (i >= 0) {
                    IDriverHistory hist = hosAlg.getHistory().get(i);

                    if (hist.getDuration().isEqual(Duration.ZERO)
                            || hist.getRecordStatus() != RecordStatus.Active) {

                        i--;
                    } else {
                        // Unlike hasQualifyingBreak, PU records add to the total here.
                        if (hist.getEventType() == EventType.OffDuty
                                || hist.getEventType() == EventType.Sleeper
                                || hist.getEventType() == EventType.WaitingAtSite
                                || hist.getEventType() == EventType.PersonalUse
                                || hist.isPersonalConveyance()) {
                            totalOffTime = totalOffTime.plus(new Duration(hist.getEventTime(), hist.getEndTimestamp()));
                            i--;
                        } else {
                            break;
                        }
                    }
                }

                return !totalOffTime.isShorterThan(dailyOffDuration);
            }
            return false;
        }

        /**
         * Returns the first active record among those sharing the uuid of driverHistory.
         *
         * @return The active record, may be a reference to the given driverHistory, or null.
         */
        public static IDriverHistory findFirstActiveHistory(IHosAlgorithm hosAlg, IDriverHistory driverHistory) {
            Iterable records = (Iterable) kotlin.collections.CollectionsKt.reversed((Iterable) hosAlg.getHistoryByUuid(driverHistory.getUuid()));

            // The first active record in iteration order wins; null when none is active.
            for (Object element : records) {
                IDriverHistory history = (IDriverHistory) element;

                if (history.getRecordStatus() == RecordStatus.Active) {
                    return history;
                }
            }

            return null;
        }

        public static boolean hasInactiveChangeRequest(IHosAlgorithm hosAlg,
                                                      DateTime timeToCheckUntil,
                                                      IDriverDaily daily) {
            // With these arguments, non-ELD records in the range come back only if active, so only
            // ELD records can yield a change request here.
            Iterable records = (Iterable) kotlin.collections.CollectionsKt.reversed((Iterable) getHistoryInRange(hosAlg.getHistory(),
                    daily.getStartTime(), timeToCheckUntil, false, false));

            for (Object element : records) {
                IDriverHistory historyElement = (IDriverHistory) element;

                if (historyElement.getRecordStatus() == RecordStatus.InactiveChangeRequested) {
                    return true;
                }
            }

            return false;
        }

        public static boolean hasLaterSequence(IHosAlgorithm hosAlg, IDriverHistory driverHistory) {
            Iterable records = (Iterable) kotlin.collections.CollectionsKt.reversed((Iterable) hosAlg.getHistoryByUuid(driverHistory.getUuid()));

            for (Object element : records) {
                IDriverHistory history = (IDriverHistory) element;

                // The comparison is strict, so the given record never counts against itself.
                if (history.getLocalId() > driverHistory.getLocalId()) {
                    return true;
                }
            }

            return false;
        }

        public static List<IDriverHistory> getOtherInactiveHistory(IHosAlgorithm hosAlg, IDriverHistory driverHistory) {
            Iterable records = (Iterable) hosAlg.getHistoryByUuid(driverHistory.getUuid());

            Collection destination = new ArrayList();
            Iterator iterator = records.iterator();

            while (iterator.hasNext()) {
                IDriverHistory history = (IDriverHistory) iterator.next();
                if (history.getRecordStatus() != RecordStatus.Active
                        && history != driverHistory) {
                    destination.add(history);
                }
            }

            return (List) destination;
        }

        /**
         * Walks the history backwards until an instance of puYmEventType is found, or an instance
         * of its related clear event e.g. PU finds ClearPU event; clear events are excluded from
         * results. If the record is not found, or was cleared, null is returned.
         *
         * @param hosAlg        The user's HOS Algorithm.
         * @param puYmEventType Only PU and YM are valid types
         * @return The last uncleared event of that type, or null.
         */
        public static IDriverHistory findLastUnclearedEvent(IHosAlgorithm hosAlg, EventType puYmEventType) {
            // Any type other than PersonalUse is paired with ClearYM.
            EventType clearType = (puYmEventType == EventType.PersonalUse) ? EventType.ClearPU : EventType.ClearYM;
            List<IDriverHistory> history = hosAlg.getHistory();
            IDriverHistory result = null;

            int i = history.size();
            while (--i >= 0) {
                // Record status is not checked, so inactive records also match or stop the search.
                IDriverHistory hist = history.get(i);

                if (hist.getEventType() == puYmEventType) {
                    result = hist;
                    break;
                } else if (hist.getEventType() == clearType) {
                    break;
                }
            }

            return result;
        }

        public static boolean isNewDrivingPeriod(List<? extends IDriverHistory> historyList, IDriverHistory drivingEvent) {
            if (drivingEvent.getEventType() != EventType.Driving) {
                return false;
            }

            int i = historyList.size();

            while (--i >= 0) {
                IDriverHistory h = historyList.get(i);

                // Only active records earlier than the driving event are considered, newest first.
                if (h.getRecordStatus() == RecordStatus.Active && h.getEventTime().compareTo(drivingEvent.getEventTime()) < 0) {
                    // This check comes before the bookmark check, so a matching earlier driving
                    // record ends the search with false even when it has a bookmark.
                    if (h.getEventType() == EventType.Driving && h.getVehicleAssetId() == drivingEvent.getVehicleAssetId()) {
                        return false;
                    }

                    DateTime bookmark = h.getCalc().getWeekResetTime();
                    // Records without a bookmark do not stop the walk. When no record decides, an
                    // empty list included, the result is true.
                    if (bookmark != null && bookmark.compareTo(drivingEvent.getEventTime()) <= 0) {
                        return true;
                    }
                }
            }

            return true;
        }

        public static boolean isAsphaltBreakStart(IDriverHistory history) {
            // An exact, case-sensitive match; a null comment gives false.
            return history.getEventType() == EventType.Remark && "Beginning Asphalt 30 Minute OnDuty Break".equals(history.getNote());
        }

        public static boolean isHazMatBreakStart(IDriverHistory history) {
            // Same text as the remark getHistoryInRange drops outside ELD mode.
            return history.getEventType() == EventType.Remark && "Beginning HazMat 30 Minute In-attendance Break".equals(history.getNote());
        }

        public static List<IDriverHistory> getHistoryInRange(List<? extends IDriverHistory> historyList,
                                                             DateTime beginTime, DateTime endTime) {
            return getHistoryInRange(historyList, beginTime, endTime, false, false);
        }

        public static List<IDriverHistory> getHistoryInRange(List<? extends IDriverHistory> historyList,
                                                             DateTime beginTime, DateTime endTime,
                                                             boolean excludeCrossedInto) {
            return getHistoryInRange(historyList, beginTime, endTime, excludeCrossedInto, false);
        }

        public static List<IDriverHistory> getHistoriesInRange(List<? extends IDriverHistory> historyList,
                                                               DateTime beginTime, DateTime endTime,
                                                               boolean excludeCrossedInto) {
            return getHistoryInRange(historyList, beginTime, endTime, excludeCrossedInto);
        }

        public static List<IDriverViolation> getViolations(List<? extends IDriverHistory> historyList, Interval interval) {
            return getViolationsInInterval(historyList, interval);
        }

        /** The index of the record in effect at instant. */
        public static int indexOfEventAt(List<? extends IDriverHistory> historyList, DateTime instant) {
            return BaseHosAlgorithm.INSTANCE_INDEX_FINDER.findIndexByStart(historyList, instant);
        }

        public static boolean isOnBreak(IHosAlgorithm hosAlg) {
            return needsBreak(hosAlg);
        }

        public static boolean isBreakHistory(IDriverHistory history) {
            return isHazMatBreakStart(history) || isAsphaltBreakStart(history);
        }

        /** An engine power-off record: the vehicle is stopped. */
        public static boolean isStoppedHistory(IDriverHistory history) {
            return history.getEventType() == EventType.PowerOff || history.getEventType() == EventType.PowerOffRP;
        }

        /** The active record that took the place of an edited one, or null. */
        public static IDriverHistory getReplacement(IHosAlgorithm hosAlg, IDriverHistory history) {
            return findFirstActiveHistory(hosAlg, history);
        }

        public static boolean isSuperseded(IHosAlgorithm hosAlg, IDriverHistory history) {
            return hasLaterSequence(hosAlg, history);
        }

        public static List<IDriverHistory> getEditHistory(IHosAlgorithm hosAlg, IDriverHistory history) {
            return getOtherInactiveHistory(hosAlg, history);
        }

        /** A change to a certified daily needs the log certified again. */
        public static boolean isCertificationRequired(IUserSession userSession, IDriverDaily daily) {
            return daily.isCertified();
        }
}
