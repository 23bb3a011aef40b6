/*
 * Turns a driver's duty-status history into driven distances, per-vehicle odometer ranges and
 * engine-hour ranges, and shifts raw readings by an asset's odometer offset. buildVehicleOdometers
 * walks one day's records into VehicleOdometer entries, which totalDistance sums and
 * formatOdometerRanges renders through OdometerRangeFormatter. calculateDailyDistance instead adds
 * up calculateHistoryDistance for each driving or ELD intermediate record, and falls back on
 * findNextOdometer when a record's own reading can't be used. Readings are kept in kilometres,
 * converted with VbusServiceManager.Companion.convertOdometer and rounded to whole units before
 * any subtraction. Every method is static and no state is kept between calls.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.OdometerUnits;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.ReadableInstant;

public final class OdometerCalculator {
    /**
     * Has no fields; calls made through it, as in calculateDailyDistance, reach the same static
     * methods.
     */
    public static final OdometerCalculator INSTANCE = new OdometerCalculator();

    private OdometerCalculator () {
    }

    // Default-argument bridge: bit 4 of the mask selects the default regulation mode
    public static List buildVehicleOdometers$default(OdometerCalculator calculator, IDriverDaily daily, List historyList, RegulationMode regulationMode, int mask, Object marker) {
        if ((mask & 4) != 0) {
            regulationMode = RegulationMode.ELD;
        }

        // Without the mask bit, the caller's regulationMode passes through unchanged.
        return calculator.buildVehicleOdometers(daily, historyList, regulationMode);
    }

    /**
     * Splits one day's readings into one VehicleOdometer per vehicle stretch, taking each reading
     * from getOdometerKm() of counted records. The result is empty when no counted reading with a
     * nonzero value falls inside the day.
     */
    public static List<OdometerCalculator.VehicleOdometer> buildVehicleOdometers(IDriverDaily daily, List<? extends IDriverHistory> historyList, RegulationMode regulationMode) {
        // Each check throws before any work is done if its argument is null.
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
        ArrayList vehicleList = new ArrayList();
        DateTime dayStart = daily.getStartTime();
        // The day runs from daily.getStartTime() to the same local time on the next day. Because
        // plusDays keeps that local time across a daylight-saving change, the span can be 23 or 25
        // hours.
        DateTime dayEnd = dayStart.plusDays(1);
        Interval dayRange = new Interval((ReadableInstant) dayStart, (ReadableInstant) dayEnd);
        Interval endDayRange = new Interval((ReadableInstant) dayEnd, (ReadableInstant) dayEnd.plusHours(1));
        // The last record whose reading was stored; a switch remark is compared against its
        // vehicle asset id.
        IDriverHistory lastCountedHistory = (IDriverHistory) null;
        // Working entry. A start reading of 0 marks it as not yet opened, both when the first
        // reading is stored and when deciding after the loop whether to keep it.
        OdometerCalculator.VehicleOdometer vehicleOdometer = new OdometerCalculator.VehicleOdometer(0L, 0.0D, 0.0D, false, 0.0D, 0.0D, 63, (kotlin.jvm.internal.DefaultConstructorMarker) null);
        // slipSeatingPending carries a shift reset forward to the next counted record;
        // vehicleAssetChanged does the same for a vehicle switch remark.
        boolean slipSeatingPending = false;
        boolean vehicleAssetChanged = false;

        // The loop stops at the first record that reaches the else branch, so records listed after
        // it are never read. Day membership is judged by event time, not by list position.
        for (IDriverHistory h : historyList) {
            if (h.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            // Records up to one hour past the day's end stay in this branch, except start-of-day
            // odometer remarks and, under ELD, intermediate records inside that extra hour. Those
            // records, and any record later than the extra hour, go to the else branch. Records
            // before the day or within the extra hour pass this test but are dropped by the range
            // check below.
            if (h.getEventTime().compareTo((ReadableInstant) endDayRange.getEnd()) <= 0 && (!endDayRange.contains((ReadableInstant) h.getEventTime()) || !isStartOfDayOdometer(h) && (regulationMode != RegulationMode.ELD || h.getEventType() != EventType.Inter))) {
                // For example, an active-duty record with a nonzero reading at 23:30 is counted,
                // while the same record at 00:30 the next day is skipped without ending the loop.
                if (isCountedRecord(h, regulationMode) && dayRange.contains((ReadableInstant) h.getEventTime())) {
                    // A switched-vehicle remark only raises the flag, so the next counted reading
                    // opens a new entry. If its getVehicleAssetId equals that of the last counted
                    // record, it is handled as a plain reading instead.
                    if (isSwitchedVehicle(h) && (lastCountedHistory == null || lastCountedHistory.getVehicleAssetId() != h.getVehicleAssetId())) {
                        vehicleAssetChanged = true;
                    } else {
                        // Opens the entry on its first reading. The same reading is then also
                        // written as the end, so an entry with a single reading has distance 0.
                        if (vehicleOdometer.getStartOdometerKm() == 0.0D) {
                            vehicleOdometer.setVehicleAssetId(h.getVehicleAssetId());
                            vehicleOdometer.setStartOdometerKm(h.getOdometerKm());
                        }

                        // Closes the previous vehicle's entry and opens a new one at this record's
                        // reading. For example, A at 1,000 and 1,050, a switch remark, then B at
                        // 5,000 and 5,100 give [A 1,000-1,050] and [B 5,000-5,100]. With no
                        // earlier counted record, the entry was just opened above, so nothing is
                        // closed.
                        if (vehicleAssetChanged && lastCountedHistory != null) {
                            vehicleList.add(vehicleOdometer);
                            vehicleOdometer = new OdometerCalculator.VehicleOdometer(0L, 0.0D, 0.0D, false, 0.0D, 0.0D, 63, (kotlin.jvm.internal.DefaultConstructorMarker) null);
                            vehicleOdometer.setVehicleAssetId(h.getVehicleAssetId());
                            vehicleOdometer.setStartOdometerKm(h.getOdometerKm());
                        }

                        // The first counted record after a reset starts the slip range. For
                        // example, start 80 and readings 100 (carrying the reset), 120 and 150
                        // give end 100 and slip range 120 to 150. The 100-to-120 stretch falls in
                        // neither range.
                        if (slipSeatingPending) {
                            vehicleOdometer.setSlipSeating(true);
                            vehicleOdometer.setSlipSeatingStartOdometerKm(h.getOdometerKm());
                            slipSeatingPending = false;
                        }

                        // Once the slip flag is set, the main end keeps the value it had at the
                        // reset for the rest of this entry. An entry opened by a vehicle switch
                        // starts without the flag.
                        if (vehicleOdometer.isSlipSeatingEnabled()) {
                            vehicleOdometer.setSlipSeatingEndOdometerKm(h.getOdometerKm());
                        } else {
                            vehicleOdometer.setEndOdometerKm(h.getOdometerKm());
                        }

                        // Set after this record's reading is stored, so the slip range begins at
                        // the next counted record. A shift reset reached on this record starts it;
                        // one whose original time lies outside the day is ignored.
                        if (h.getCalc().getWeekOnDutyTime() != null && dayRange.contains((ReadableInstant) h.getEndTimestamp())) {
                            slipSeatingPending = true;
                        }

                        // Only records reaching this point become the last counted record, so a
                        // switch remark that merely raised the flag is never compared against
                        // later.
                        lastCountedHistory = h;
                        vehicleAssetChanged = false;
                    }
                }
            } else {
                // A nonzero start-of-day remark or ELD intermediate writes the closing reading
                // into the end or slip end. Any other record arriving here ends the loop without a
                // reading. If the entry was never opened, the reading is lost when the entry is
                // dropped below.
                if (h.getOdometerKm() != 0.0D && (isStartOfDayOdometer(h) || h.getEventType() == EventType.Inter && regulationMode == RegulationMode.ELD)) {
                    if (vehicleOdometer.isSlipSeatingEnabled()) {
                        vehicleOdometer.setSlipSeatingEndOdometerKm(h.getOdometerKm());
                    } else {
                        vehicleOdometer.setEndOdometerKm(h.getOdometerKm());
                    }
                }
                break;
            }
        }

        // Entries closed by a vehicle switch were added earlier without this test; only the final
        // working entry is filtered here.
        if (vehicleOdometer.getStartOdometerKm() != 0.0D) {
            vehicleList.add(vehicleOdometer);
        }

        return (List) vehicleList;
    }

    /**
     * Sums each entry's end minus start, plus slip end minus slip start when the slip flag is set.
     * Every reading is converted from kilometres to odometerUnit and rounded before subtracting:
     * start 1,000.4 and end 1,010.6 in KILOMETERS become 1,000 and 1,011, giving 11. An empty list
     * gives 0.
     */
    public static long totalDistance(List<OdometerCalculator.VehicleOdometer> vehicleListWithStartEndOdometer, OdometerUnits odometerUnit) {
        Intrinsics.checkParameterIsNotNull(vehicleListWithStartEndOdometer, "vehicleListWithStartEndOdometer");
        Intrinsics.checkParameterIsNotNull(odometerUnit, "odometerUnit");
        long totalDistance = 0L;
        Iterator iterator = vehicleListWithStartEndOdometer.iterator();

        while(iterator.hasNext()) {
            OdometerCalculator.VehicleOdometer vehicleOdometer = (OdometerCalculator.VehicleOdometer)iterator.next();
            long totalSlipSeatingDistance = 0L;
            long startOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(vehicleOdometer.getStartOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit));
            // Holds the driven distance (end minus start), not the end reading.
            long endOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(vehicleOdometer.getEndOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit)) - startOdometer;
            if (vehicleOdometer.isSlipSeatingEnabled()) {
                long slipSeatingStart = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(vehicleOdometer.getSlipSeatingStartOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit));
                long slipSeatingEnd = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(vehicleOdometer.getSlipSeatingEndOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit)) - slipSeatingStart;
                totalSlipSeatingDistance = slipSeatingEnd;
            }

            totalDistance += endOdometer + totalSlipSeatingDistance;
        }

        return totalDistance;
    }

    /**
     * Sums calculateHistoryDistance over the day's driving records and active ELD intermediate
     * records. The records come from HistoryUtils.getHistoryInRange, but each distance looks up
     * follow-on readings in the whole historyList. A record ending after the day can therefore
     * take its end reading from the next day.
     */
    public static long calculateDailyDistance(IDriverDaily daily, List<? extends IDriverHistory> historyList, OdometerUnits odometerUnit) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Intrinsics.checkParameterIsNotNull(odometerUnit, "odometerUnit");
        long totalDailyDistance = 0L;
        DateTime dayStart = daily.getStartTime();
        DateTime dayEnd = dayStart.plusDays(1);
        Iterable dayHistories = (Iterable) HistoryUtils.getHistoryInRange(historyList, dayStart, dayEnd, false, false);
        Collection drivingHistories = new ArrayList();

        for (Object element : dayHistories) {
            IDriverHistory it = (IDriverHistory)element;
            // The ELD test uses each record's own regulation mode rather than an argument. Driving
            // records are taken whatever their record status.
            boolean eldIntermediate = it.getRegulationMode() == RegulationMode.ELD && it.getEventType() == EventType.Inter && it.getRecordStatus() == RecordStatus.Active;
            if (it.getEventType() == EventType.Driving || eldIntermediate) {
                drivingHistories.add(element);
            }
        }

        for (IDriverHistory h : (Iterable<IDriverHistory>) drivingHistories) {
            long dDistance = INSTANCE.calculateHistoryDistance(h, daily, historyList, odometerUnit);
            totalDailyDistance += dDistance;
        }

        return totalDailyDistance;
    }

    /**
     * Start is the record's own getOdometerKm() unless it was updated before the day began; then
     * it is the next usable reading after it. End is getEndOdometerKm() unless the record is an
     * intermediate or its original time is at or after dayEnd; then it is the next usable reading.
     * Either endpoint at 0 gives 0: start 1,200 and end 1,350 give 150, while start 0 gives 0.
     */
    public static long calculateHistoryDistance(IDriverHistory h, IDriverDaily daily, List<? extends IDriverHistory> historyList, OdometerUnits odometerUnit) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Intrinsics.checkParameterIsNotNull(odometerUnit, "odometerUnit");
        DateTime dayStart = daily.getStartTime();
        DateTime dayEnd = dayStart.plusDays(1);
        long startOdometer;
        long endOdometer;
        if (h.getEventTime().compareTo((ReadableInstant) dayStart) < 0) {
            // indexOf matches by equals and takes the first match. If h is not in historyList it
            // returns -1, so the search starts at index 0.
            startOdometer = findNextOdometer(historyList.indexOf(h) + 1, historyList, odometerUnit);
        } else {
            startOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(h.getOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit));
        }

        if (h.getEventType() != EventType.Inter && h.getEndTimestamp().compareTo((ReadableInstant) dayEnd) < 0) {
            endOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(h.getEndOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit));
        } else {
            endOdometer = findNextOdometer(historyList.indexOf(h) + 1, historyList, odometerUnit);
        }

        return startOdometer != 0L && endOdometer != 0L ? endOdometer - startOdometer : 0L;
    }

    /**
     * Returns the first reading at or after startIndex, converted and rounded, that comes from a
     * usable entry: one with a nonzero reading that is active duty or a start-of-day remark, or
     * any active ELD intermediate. An ELD intermediate qualifies even with a zero reading, which
     * ends the search with 0. Returns 0 when startIndex is at or past the end, or when nothing
     * qualifies.
     */
    private static long findNextOdometer(int startIndex, List<? extends IDriverHistory> historyList, OdometerUnits odometerUnit) {
        long nextOdometer = 0L;
        int index = startIndex;
        int size = historyList.size();

        while (index < size) {
            IDriverHistory entry = (IDriverHistory)historyList.get(index);

            boolean entryEldRecord;
            label28: {
                entryEldRecord = entry.getRegulationMode() == RegulationMode.ELD && entry.getEventType() == EventType.Inter && entry.getRecordStatus() == RecordStatus.Active;
                // Unusable entries are skipped unless they are active ELD intermediates; those
                // leave the labelled block and are taken as the match.
                if (entry.getOdometerKm() == 0.0D || !entry.isActiveDutyStatus() && !isStartOfDayOdometer(entry)) {
                    if (entryEldRecord) {
                        break label28;
                    }

                    ++index;
                    continue;
                }
            }

            nextOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(entry.getOdometerKm(), OdometerUnits.KILOMETERS, odometerUnit));
            break;
        }

        return nextOdometer;
    }

    /**
     * Renders entries newest first by reversing the list, joined by "\n*" with no prefix, postfix
     * or limit (-1). OdometerRangeFormatter gets the same separator and puts it between an entry's
     * slip range and main range. For example, [A 1,000-1,050] and [B 5,000-5,100 with slip
     * 5,120-5,150] give "5,120 - 5,150\n*5,000 - 5,100\n*1,000 - 1,050" under a comma-grouping
     * locale.
     */
    public static String formatOdometerRanges(List<VehicleOdometer> vehicleListWithStartEndOdometer, final OdometerUnits odometerUnit) {
        Intrinsics.checkParameterIsNotNull(vehicleListWithStartEndOdometer, "vehicleListWithStartEndOdometer");
        Intrinsics.checkParameterIsNotNull(odometerUnit, "odometerUnit");
        final String separator = "\n*";
        return kotlin.collections.CollectionsKt.joinToString((Iterable)kotlin.collections.CollectionsKt.reversed((Iterable)vehicleListWithStartEndOdometer), (CharSequence)separator, (CharSequence)"", (CharSequence)"", -1, (CharSequence)"...", (kotlin.jvm.functions.Function1)(new OdometerRangeFormatter(odometerUnit, separator)));
    }

    /**
     * Switched-vehicle remarks count even with a zero reading, so they can raise the
     * vehicle-change flag. Every other record needs a nonzero reading plus one of the listed
     * kinds. The ELD intermediate case follows the regulationMode argument, not the record's own
     * mode.
     */
    private static boolean isCountedRecord(IDriverHistory history, RegulationMode regulationMode) {
        if (history.getRecordStatus() != RecordStatus.Active) {
            return false;
        } else if (isSwitchedVehicle(history)) {
            return true;
        } else {
            return history.getOdometerKm() != 0.0D && (history.isActiveDutyStatus() || isStartOfDayOdometer(history) || history.getEventType().getCategory() == 3 || regulationMode == RegulationMode.ELD && history.getEventType() == EventType.Inter);
        }
    }

    private static boolean isStartOfDayOdometer(IDriverHistory history) {
        // A case-sensitive prefix test on the note text.
        return history.getEventType() == EventType.Remark && kotlin.text.StringsKt.startsWith(history.getNote(), "Start of day odometer:", false);
    }

    private static boolean isSwitchedVehicle(IDriverHistory history) {
        // The prefix ends with a space, so a note of exactly "Switched vehicle" does not match.
        return history.getEventType() == EventType.Remark && kotlin.text.StringsKt.startsWith(history.getNote(), "Switched vehicle ", false);
    }

    /**
     * Returns [begin, end] getEngineHours() pairs for closed or intermediate records updated at
     * or after the day's start, one pair per run of equal getVehicleAssetId. The list is never empty:
     * with no matching record it holds one [ZERO, ZERO] pair.
     */
    public static List<Duration[]> getEngineHoursRanges(IUserSession userSession, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        ArrayList engineHoursList = new ArrayList();
        DateTime startTime = daily.getStartTime();
        DateTime endTime = startTime.plusDays(1);
        IHosAlgorithm hosAlgo = userSession.getHosAlgorithm();
        List history = hosAlgo.getHistory();
        // The walk covers history indices from getWeekIndex(startTime) through
        // getDayOffset(endTime) inclusive. If the first index is greater than the second, nothing
        // is read.
        int startWeekIndex = hosAlgo.getWeekIndex(startTime);
        Intrinsics.checkExpressionValueIsNotNull(endTime, "endTime");
        int endDayOffset = hosAlgo.getDayOffset(endTime);
        Duration beginEngineHours = Duration.ZERO;
        Duration endEngineHours = Duration.ZERO;
        if (startWeekIndex <= endDayOffset) {
            long asset = -1L;
            int i = startWeekIndex;

            while (true) {
                IDriverHistory historyByDay = (IDriverHistory)history.get(i);
                // Only the lower time bound is tested here; the upper limit comes from the index
                // alone, not from endTime.
                if ((historyByDay.isActiveDutyStatus() || historyByDay.getEventType() == EventType.Inter)
                        && historyByDay.getEventTime().compareTo((ReadableInstant)startTime) >= 0) {
                    if (asset == -1L) {
                        asset = historyByDay.getVehicleAssetId();
                    } else if (asset != historyByDay.getVehicleAssetId()) {
                        Duration[] assetEngineHours = new Duration[]{beginEngineHours, endEngineHours};
                        engineHoursList.add(assetEngineHours);
                        asset = historyByDay.getVehicleAssetId();
                        beginEngineHours = Duration.ZERO;
                    }

                    // begin is set while it still equals ZERO, so a first record with zero engine
                    // hours does not fix it: hours 0, 5 and 7 on one vehicle give [5, 7].
                    if (Intrinsics.areEqual(beginEngineHours, Duration.ZERO)) {
                        beginEngineHours = historyByDay.getEngineHours();
                    }

                    endEngineHours = historyByDay.getEngineHours();
                }

                if (i == endDayOffset) {
                    break;
                }

                ++i;
            }
        }

        // Appended after the loop whether or not any record matched; it holds the last vehicle's
        // run.
        Duration[] engineHoursPair = new Duration[]{beginEngineHours, endEngineHours};
        engineHoursList.add(engineHoursPair);
        return (List)engineHoursList;
    }

    /**
     * Adds the asset's getOdometerMiles() offset to a nonzero reading, so 1,000 with offset 25
     * gives 1,025. A zero reading stays zero, and a null asset adds nothing.
     */
    public static double addAssetOffset(double odometerValue, IAsset asset) {
        double offsetValue = 0.0D;
        if (odometerValue != 0.0D) {
            if (asset != null) {
                offsetValue = asset.getOdometerMiles();
            }

            odometerValue += offsetValue;
        }

        return odometerValue;
    }

    /**
     * Converts to kilometres with VbusServiceManager.Companion.toKilometers first, then subtracts
     * the asset offset from a nonzero result. For a kilometre value this reverses addAssetOffset:
     * 1,025 with offset 25 gives 1,000. The zero test is made after conversion.
     */
    public static double toRelativeOdometer(double currentOdometer, OdometerUnits currentOdometerUnit, IAsset asset) {
        Intrinsics.checkParameterIsNotNull(currentOdometerUnit, "currentOdometerUnit");
        currentOdometer = VbusServiceManager.Companion.toKilometers(currentOdometer, currentOdometerUnit);
        double offset = 0.0D;
        if (currentOdometer != 0.0D) {
            if (asset != null) {
                offset = asset.getOdometerMiles();
            }

            currentOdometer -= offset;
        }

        return currentOdometer;
    }

    /**
     * One vehicle's stretch within a day, with every reading in kilometres. buildVehicleOdometers
     * changes it in place, and a start of 0 means no reading has been stored yet. totalDistance
     * and OdometerRangeFormatter read the slip fields only when the slip flag is set.
     */
    public static final class VehicleOdometer {
        private long vehicleAssetId;
        private double startOdometerKm;
        private double endOdometerKm;
        private boolean isSlipSeating;
        private double slipSeatingStartOdometerKm;
        private double slipSeatingEndOdometerKm;

        public final long getVehicleAssetId() {
            return this.vehicleAssetId;
        }

        public final void setVehicleAssetId(long value) {
            this.vehicleAssetId = value;
        }

        public final void setStartOdometerKm(double value) {
            this.startOdometerKm = value;
        }

        public final double getStartOdometerKm() {
            return this.startOdometerKm;
        }

        public final void setEndOdometerKm(double value) {
            this.endOdometerKm = value;
        }

        public final double getEndOdometerKm() {
            return this.endOdometerKm;
        }

        public final void setSlipSeating(boolean value) {
            this.isSlipSeating = value;
        }

        public final boolean isSlipSeatingEnabled() {
            return this.isSlipSeating;
        }

        public final void setSlipSeatingStartOdometerKm(double value) {
            this.slipSeatingStartOdometerKm = value;
        }

        public final double getSlipSeatingStartOdometerKm() {
            return this.slipSeatingStartOdometerKm;
        }

        public final void setSlipSeatingEndOdometerKm(double value) {
            this.slipSeatingEndOdometerKm = value;
        }

        public final double getSlipSeatingEndOdometerKm() {
            return this.slipSeatingEndOdometerKm;
        }

        public VehicleOdometer(long vehicleAssetId, double startOdometerKm, double endOdometerKm, boolean isSlipSeating, double slipSeatingStartOdometerKm, double slipSeatingEndOdometerKm) {
            this.vehicleAssetId = vehicleAssetId;
            this.startOdometerKm = startOdometerKm;
            this.endOdometerKm = endOdometerKm;
            this.isSlipSeating = isSlipSeating;
            this.slipSeatingStartOdometerKm = slipSeatingStartOdometerKm;
            this.slipSeatingEndOdometerKm = slipSeatingEndOdometerKm;
        }

        // Default-argument constructor: each set bit of the mask replaces the matching argument with its default
        public VehicleOdometer(long vehicleAssetId, double startOdometerKm, double endOdometerKm, boolean isSlipSeating, double slipSeatingStartOdometerKm, double slipSeatingEndOdometerKm, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 0L : vehicleAssetId,
                    (mask & 2) != 0 ? 0.0D : startOdometerKm,
                    (mask & 4) != 0 ? 0.0D : endOdometerKm,
                    (mask & 8) != 0 ? false : isSlipSeating,
                    (mask & 16) != 0 ? 0.0D : slipSeatingStartOdometerKm,
                    (mask & 32) != 0 ? 0.0D : slipSeatingEndOdometerKm);
        }

        @Override
        public String toString() {
            return "VehicleWithStartEndOdometer(vehicleAssetId=" + this.vehicleAssetId + ", startOdometerKm=" + this.startOdometerKm + ", endOdometerKm=" + this.endOdometerKm + ", isSlipSeating=" + this.isSlipSeating + ", slipSeatingStartOdometerKm=" + this.slipSeatingStartOdometerKm + ", slipSeatingEndOdometerKm=" + this.slipSeatingEndOdometerKm + ")";
        }

        /**
         * Mask 63 sets all six bits, so every field takes its default: asset 0, every reading 0
         * and the slip flag false.
         */
        public VehicleOdometer() {
            this(0L, 0.0D, 0.0D, false, 0.0D, 0.0D, 63, (kotlin.jvm.internal.DefaultConstructorMarker) null);
        }

        /**
         * Returns the same field as getEndOdometerKm; the Value and Flag accessors below likewise
         * mirror their plain getters.
         */
        public final double getEndOdometerKmValue() {
            return endOdometerKm;
        }

        public final boolean isSlipSeatingFlag() {
            return isSlipSeating;
        }

        public final double getSlipSeatingEndOdometerKmValue() {
            return slipSeatingEndOdometerKm;
        }

        @Override
        public boolean equals(Object other) {
            // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from
            // -0.0. This matches the doubleToLongBits values that hashCode uses.
            if (this != other) {
                if (other instanceof VehicleOdometer) {
                    VehicleOdometer that = (VehicleOdometer) other;
                    if (this.vehicleAssetId == that.vehicleAssetId && Double.compare(this.startOdometerKm, that.startOdometerKm) == 0 && Double.compare(this.endOdometerKm, that.endOdometerKm) == 0) {
                        boolean sameSlipSeating = this.isSlipSeating == that.isSlipSeating;
                        if (sameSlipSeating && Double.compare(this.slipSeatingStartOdometerKm, that.slipSeatingStartOdometerKm) == 0 && Double.compare(this.slipSeatingEndOdometerKm, that.slipSeatingEndOdometerKm) == 0) {
                            return true;
                        }
                    }

                    return false;
                }

                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds each field in declaration order with a multiplier of 31, splitting each long
            // or double as bits ^ (bits >>> 32). A field added to equals must be added here too.
            long bits = this.vehicleAssetId;
            int result = (int)(bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.startOdometerKm);
            int hash = (result * 31 + (int)(bits ^ bits >>> 32)) * 31;
            bits = Double.doubleToLongBits(this.endOdometerKm);
            hash = ((hash + (int)(bits ^ bits >>> 32)) * 31 + (this.isSlipSeating ? 1 : 0)) * 31;
            bits = Double.doubleToLongBits(this.slipSeatingStartOdometerKm);
            result = hash + (int)(bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.slipSeatingEndOdometerKm);
            return result * 31 + (int)(bits ^ bits >>> 32);
        }
    }

    public static double toDisplayOdometer(double odometerValue, IAsset asset) {
        return addAssetOffset(odometerValue, asset);
    }

    /**
     * toOdometerKm and toStoredOdometer both delegate to toRelativeOdometer, so they return
     * identical results.
     */
    public static double toOdometerKm(double currentOdometer, OdometerUnits currentOdometerUnit, IAsset asset) {
        return toRelativeOdometer(currentOdometer, currentOdometerUnit, asset);
    }

    public static double toStoredOdometer(double currentOdometer, OdometerUnits currentOdometerUnit, IAsset asset) {
        return toRelativeOdometer(currentOdometer, currentOdometerUnit, asset);
    }

    /**
     * The result is in whatever odometerUnit is passed, not fixed to miles.
     */
    public static long getMilesDriven(IDriverHistory h, IDriverDaily daily, List<? extends IDriverHistory> historyList, OdometerUnits odometerUnit) {
        return calculateHistoryDistance(h, daily, historyList, odometerUnit);
    }
}
