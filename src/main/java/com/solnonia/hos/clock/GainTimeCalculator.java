/*
 * Works out when a driver next regains driving time and how much, from an IHosAlgorithm queried
 * around a given instant. calculate asks the algorithm for its cycle, work, drive and available
 * spans and its daily logs at a few derived instants. It then picks a shift reset, a cycle reset
 * or a completed reset, and packs that choice together with the intermediate values into an
 * immutable GainTime. ResetType supplies the localized label for each outcome.
 */
package com.solnonia.hos.clock;

import android.content.Context;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

public final class GainTimeCalculator {
    /**
     * Stateless singleton; calculate depends only on its two arguments and what hosAlg returns.
     */
    public static final GainTimeCalculator INSTANCE = new GainTimeCalculator();

    private GainTimeCalculator() {
    }

    /**
     * The outcome follows the first derived time that is still after instant. The shift-reset time
     * is tried first, then the cycle-reset time; if neither is pending, the result is
     * RESET_COMPLETE with zero hours and the epoch as its time. Example: a cycle span with 2 h
     * remaining gives SHIFT_RESET at instant plus 2 h. With nothing remaining there and 10 h on
     * the available span, the result is CYCLE_RESET at instant plus 10 h.
     */
    public final GainTime calculate(IHosAlgorithm hosAlg, DateTime instant) {
        Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
        Intrinsics.checkParameterIsNotNull(instant, "instant");

        GainTimeCalculator.GainTime gainTime;
        ResetType which;
        Duration howMuch;
        IDriverDaily today = hosAlg.getDailyAt(instant);
        // The shift-reset time is instant plus what getCycleSpan reports as remaining. When
        // nothing remains it equals instant, which later steers the choice away from SHIFT_RESET.
        DateTime whenWillShiftResetOccur = instant.plus((ReadableDuration) hosAlg.getCycleSpan(instant).getRemaining());
        Intrinsics.checkExpressionValueIsNotNull(whenWillShiftResetOccur, "whenWillShiftResetOccur");
        // Work and drive spans are evaluated as of the shift-reset time, but still against today's
        // daily log.
        TriSpan workSpan = hosAlg.getWorkSpan(whenWillShiftResetOccur, today);
        TriSpan driveSpan = hosAlg.getDriveSpan(whenWillShiftResetOccur, today);
        // Drive hours available after the shift reset are the smaller of remaining work time and
        // available drive time. For example, 5 h of work left and 8 h of drive available give 5 h.
        Duration shiftResetAvailableDriveHours = TimeFormatter.INSTANCE.shorterOf(workSpan.getRemaining(), driveSpan.getAvailable());
        IDriverDaily nextDay = hosAlg.getDailyAt(whenWillShiftResetOccur);
        // The next-day work span is read one day after the start of the daily log holding the
        // shift-reset time, but never earlier than instant.
        DateTime startOfNextDayAfterShiftReset = nextDay.getStartTime().plusDays(1);
        TimeFormatter formatter = TimeFormatter.INSTANCE;
        Intrinsics.checkExpressionValueIsNotNull(startOfNextDayAfterShiftReset, "startOfNextDayAfterShiftReset");
        DateTime later = formatter.laterOf(startOfNextDayAfterShiftReset, instant);
        TriSpan nextDayWorkSpan = hosAlg.getWorkSpan(later, today);
        TimeFormatter time = TimeFormatter.INSTANCE;
        // The next-day figure is capped by the same drive availability taken at the shift-reset
        // time.
        Duration gainTimeHowMuchNextDay = nextDayWorkSpan.getRemaining();
        Duration cycleAvailable = driveSpan.getAvailable();
        gainTimeHowMuchNextDay = time.shorterOf(gainTimeHowMuchNextDay, cycleAvailable);
        // The cycle-reset time comes from the available span measured at instant itself, not at
        // the shift-reset time.
        DateTime whenWillCycleResetOccur = instant.plus((ReadableDuration) hosAlg.getAvailableSpan(instant).getRemaining());
        DateTime when;
        if (whenWillShiftResetOccur.compareTo(instant) > 0) {
            which = ResetType.SHIFT_RESET;
            when = whenWillShiftResetOccur;
            howMuch = shiftResetAvailableDriveHours;
        } else if (whenWillCycleResetOccur.compareTo(instant) > 0) {
            which = ResetType.CYCLE_RESET;
            // howMuch reuses the drive availability taken at the shift-reset time, which in this
            // branch is not after instant.
            howMuch = driveSpan.getAvailable();
            Intrinsics.checkExpressionValueIsNotNull(whenWillCycleResetOccur, "whenWillCycleResetOccur");
            when = whenWillCycleResetOccur;
        } else {
            which = ResetType.RESET_COMPLETE;
            howMuch = Duration.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(howMuch, "Duration.ZERO");
            when = new DateTime(0L);
        }

        Intrinsics.checkExpressionValueIsNotNull(whenWillCycleResetOccur, "whenWillCycleResetOccur");
        // The result keeps all derived values, not only when, which and howMuch.
        // cycleResetAvailableDriveHours receives the same drive availability as the CYCLE_RESET
        // branch.
        gainTime = new GainTimeCalculator.GainTime(when, which, howMuch, whenWillShiftResetOccur, shiftResetAvailableDriveHours, gainTimeHowMuchNextDay, whenWillCycleResetOccur, driveSpan.getAvailable());
        return gainTime;
    }

    /**
     * Immutable result of calculate. Only when, which, howMuch and gainTimeHowMuchNextDay have
     * getters; the other four fields show up only through equals, hashCode and toString.
     */
    public static final class GainTime {
        private final DateTime whenWillShiftResetOccur;
        private final Duration shiftResetAvailableDriveHours;
        private final Duration gainTimeHowMuchNextDay;
        private final DateTime whenWillCycleResetOccur;
        private final Duration cycleResetAvailableDriveHours;
        private final DateTime when;
        private final GainTimeCalculator.ResetType which;
        private final Duration howMuch;

        public final DateTime getWhen() {
            return this.when;
        }

        public final GainTimeCalculator.ResetType getWhich() {
            return this.which;
        }

        public final Duration getHowMuch() {
            return this.howMuch;
        }

        public final Duration getGainTimeHowMuchNextDay() {
            return this.gainTimeHowMuchNextDay;
        }

        /**
         * Every argument is checked for null and the fields are final, so the null branches in
         * hashCode are never taken for a constructed instance.
         */
        public GainTime(DateTime when, GainTimeCalculator.ResetType which,
                        Duration howMuch, DateTime whenWillShiftResetOccur,
                        Duration shiftResetAvailableDriveHours,
                        Duration gainTimeHowMuchNextDay,
                        DateTime whenWillCycleResetOccur,
                        Duration cycleResetAvailableDriveHours) {
            Intrinsics.checkParameterIsNotNull(when, "when");
            Intrinsics.checkParameterIsNotNull(which, "which");
            Intrinsics.checkParameterIsNotNull(howMuch, "howMuch");
            Intrinsics.checkParameterIsNotNull(whenWillShiftResetOccur, "whenWillShiftResetOccur");
            Intrinsics.checkParameterIsNotNull(shiftResetAvailableDriveHours, "shiftResetAvailableDriveHours");
            Intrinsics.checkParameterIsNotNull(gainTimeHowMuchNextDay, "gainTimeHowMuchNextDay");
            Intrinsics.checkParameterIsNotNull(whenWillCycleResetOccur, "whenWillCycleResetOccur");
            Intrinsics.checkParameterIsNotNull(cycleResetAvailableDriveHours, "cycleResetAvailableDriveHours");
            this.when = when;
            this.which = which;
            this.howMuch = howMuch;
            this.whenWillShiftResetOccur = whenWillShiftResetOccur;
            this.shiftResetAvailableDriveHours = shiftResetAvailableDriveHours;
            this.gainTimeHowMuchNextDay = gainTimeHowMuchNextDay;
            this.whenWillCycleResetOccur = whenWillCycleResetOccur;
            this.cycleResetAvailableDriveHours = cycleResetAvailableDriveHours;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof GainTimeCalculator.GainTime) {
                    GainTimeCalculator.GainTime that = (GainTimeCalculator.GainTime) other;
                    if (Intrinsics.areEqual(this.when, that.when) && Intrinsics.areEqual(this.which, that.which)
                            && Intrinsics.areEqual(this.howMuch, that.howMuch)
                            && Intrinsics.areEqual(this.whenWillShiftResetOccur,
                            that.whenWillShiftResetOccur)
                            && Intrinsics.areEqual(this.shiftResetAvailableDriveHours,
                            that.shiftResetAvailableDriveHours)
                            && Intrinsics.areEqual(this.gainTimeHowMuchNextDay, that.gainTimeHowMuchNextDay)
                            && Intrinsics.areEqual(this.whenWillCycleResetOccur, that.whenWillCycleResetOccur)
                            && Intrinsics.areEqual(this.cycleResetAvailableDriveHours,
                            that.cycleResetAvailableDriveHours)) {
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            byte defaultHash = 0;
            DateTime dateValue = this.when;
            int first = (dateValue != null ? dateValue.hashCode() : 0) * 31;
            GainTimeCalculator.ResetType resetType = this.which;
            int second = (first + (resetType != null ? resetType.hashCode() : 0)) * 31;
            Duration durationValue = this.howMuch;
            first = (second + (durationValue != null ? durationValue.hashCode() : 0)) * 31;
            dateValue = this.whenWillShiftResetOccur;
            second = (first + (dateValue != null ? dateValue.hashCode() : 0)) * 31;
            durationValue = this.shiftResetAvailableDriveHours;
            first = (second + (durationValue != null ? durationValue.hashCode() : 0)) * 31;
            durationValue = this.gainTimeHowMuchNextDay;
            second = (first + (durationValue != null ? durationValue.hashCode() : 0)) * 31;
            dateValue = this.whenWillCycleResetOccur;
            first = (second + (dateValue != null ? dateValue.hashCode() : 0)) * 31;
            durationValue = this.cycleResetAvailableDriveHours;
            int last = durationValue != null ? durationValue.hashCode() : defaultHash;
            return first + last;
        }

        @Override
        public String toString() {
            // Lists all eight fields, including the four that have no getter.
            return "GainTime(when=" + this.when + ", which=" + this.which + ", howMuch="
                    + this.howMuch + ", whenWillShiftResetOccur="
                    + this.whenWillShiftResetOccur + ", shiftResetAvailableDriveHours="
                    + this.shiftResetAvailableDriveHours + ", gainTimeHowMuchNextDay="
                    + this.gainTimeHowMuchNextDay
                    + ", whenWillCycleResetOccur=" + this.whenWillCycleResetOccur
                    + ", cycleResetAvailableDriveHours=" + this.cycleResetAvailableDriveHours
                    + ")";
        }
    }

    /**
     * Outcome of calculate; each constant carries the string resource used for its label.
     */
    public static enum ResetType {
        RESET_COMPLETE(R.string.gain_time_reset_complete),
        SHIFT_RESET(R.string.gain_time_shift_reset),
        CYCLE_RESET(R.string.gain_time_cycle_reset);

        private final int labelResId;

        private ResetType(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Loads the resource text and runs it through String.format with the default locale and no
         * arguments. A literal percent sign in the text must therefore be written as %%, and any
         * argument specifier would throw.
         */
        public final String toLabel(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Locale locale = Locale.getDefault();
            Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
            String format = context.getString(this.labelResId);
            Intrinsics.checkExpressionValueIsNotNull(format, "context.getString(labelResId)");
            Object[] args = new Object[0];
            String label = String.format(locale, format, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(label, "java.lang.String.format(locale, format, *args)");
            return label;
        }
    }
}
