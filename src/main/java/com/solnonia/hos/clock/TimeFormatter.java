/*
 * Gathers the time helpers the hours-of-service code shares. They cover truncating instants and
 * durations to the minute or second, picking the earlier, later, shorter or longer of two values,
 * and testing whether a history event lasts long enough. Durations and instants are formatted as
 * text with Joda-Time. Every method is static, though callers also reach them through INSTANCE.
 * Date and time patterns print in the default time zone, and the fixed formatters are built once
 * in the static block.
 */
package com.solnonia.hos.clock;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class TimeFormatter {
    public static final TimeFormatter INSTANCE = new TimeFormatter();

    /**
     * Built once in the static block; each use binds the default zone through withZone rather than
     * storing a zone here.
     */
    private static final DateTimeFormatter dayOfWeekMmDdFormatter;
    private static final DateTimeFormatter dayOfWeekMmDdYyFormatter;
    private static final DateTimeFormatter dMMMyyHhmmFormatter;
    private static final PeriodFormatter tripTimeFormatter;
    private static final PeriodFormatter hourMinFormatter;
    /**
     * hasMinimumDuration treats an event whose end equals this instant as having no finished
     * length and returns false for it.
     */
    public static final DateTime maxDate = new DateTime(10000, 1, 1, 0, 0);
    public static final Duration maxDuration = Duration.standardDays(100000L);

    public static final DateTime getMaxDate() {
        return maxDate;
    }

    public static final Duration getMaxDuration() {
        return maxDuration;
    }

    private TimeFormatter() {
    }

    /**
     * Example: 89 s becomes 119 s, whose 59 s remainder is removed, leaving 1 min; 90 s becomes
     * 120 s and stays at 2 min. The remainder uses the same one-minute modulus as
     * truncateToMinute.
     */
    public static final Duration truncateDurationToMinute(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        // Adds half a minute first, so the result is rounded to the nearest minute.
        duration = duration.plus((ReadableDuration) (new Duration(30000L)));
        Duration truncated = duration.minus((ReadableDuration) (new Duration(duration.getMillis() % (long) '\uea60')));
        Intrinsics.checkExpressionValueIsNotNull(truncated, "duration.minus(Duration(…on.millis % (60 * 1000)))");
        return truncated;
    }

    /**
     * Drops the seconds and milliseconds past the last whole minute since the epoch, so
     * 10:15:40.250 becomes 10:15:00.000. Before the epoch, Java's % gives a negative remainder, so
     * the result moves forward to the minute instead.
     */
    public static final DateTime truncateToMinute(DateTime ts) {
        Intrinsics.checkParameterIsNotNull(ts, "ts");
        DateTime truncated = ts.minus((ReadableDuration) (new Duration(ts.getMillis() % (long) '\uea60')));
        Intrinsics.checkExpressionValueIsNotNull(truncated, "ts.minus(Duration(ts.millis % 60000))");
        return truncated;
    }

    /**
     * Same remainder scheme with a one-second modulus, so 10:15:40.250 becomes 10:15:40.000.
     */
    public static final DateTime truncateToSecond(DateTime ts) {
        Intrinsics.checkParameterIsNotNull(ts, "ts");
        DateTime truncated = ts.minus((ReadableDuration) (new Duration(ts.getMillis() % 1000L)));
        Intrinsics.checkExpressionValueIsNotNull(truncated, "ts.minus(Duration(ts.millis % 1000))");
        return truncated;
    }

    /**
     * On a tie, b is returned.
     */
    public static final DateTime earlierOf(DateTime a, DateTime b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        return a.compareTo((ReadableInstant) b) >= 0 ? b : a;
    }

    /**
     * On a tie, a is returned.
     */
    public static final DateTime laterOf(DateTime a, DateTime b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        return a.compareTo((ReadableInstant) b) < 0 ? b : a;
    }

    /**
     * On a tie, b is returned, as it is in longerOf.
     */
    public static final Duration shorterOf(Duration a, Duration b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        return !a.isShorterThan((ReadableDuration) b) ? b : a;
    }

    /**
     * Folds left with shorterOf, so on ties the later element wins. A single element is returned
     * as is, and an empty array throws UnsupportedOperationException.
     */
    public static final Duration shortestOf(Duration... durations) {
        Intrinsics.checkParameterIsNotNull(durations, "durations");
        int length = durations.length;
        boolean isEmpty;
        if (length == 0) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        if (isEmpty) {
            throw new UnsupportedOperationException("Empty array can\'t be reduced.");
        } else {
            Duration shortest = durations[0];
            int lastIndex = ArraysKt.getLastIndex(durations);
            if (1 <= lastIndex) {
                int index = 1;

                while (true) {
                    Duration next = durations[index];
                    shortest = shorterOf(shortest, next);
                    if (index == lastIndex) {
                        break;
                    }

                    ++index;
                }
            }

            return shortest;
        }
    }

    public static final Duration longerOf(Duration a, Duration b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        return !a.isLongerThan((ReadableDuration) b) ? b : a;
    }

    /**
     * False for a null event or for one whose end equals maxDate. Otherwise true when end minus
     * start is at least dur; for example, 08:00 to 08:30 against 30 min is true. A null dur is
     * rejected even when event is null.
     */
    public static final boolean hasMinimumDuration(IDriverHistory event, Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        return event == null ? false
                : !event.getEndTimestamp().isEqual((ReadableInstant) maxDate) && (new Duration(
                        (ReadableInstant) event.getEventTime(),
                        (ReadableInstant) event.getEndTimestamp())).compareTo(
                        (ReadableDuration) dur) >= 0;
    }

    /**
     * Entry point for the default argument: a mask with the value 2 set resets withSeconds to
     * false before delegating.
     */
    public static String formatElapsed$default(TimeFormatter formatter, Duration duration,
            boolean withSeconds, int mask, Object marker) {
        if ((mask & 2) != 0) {
            withSeconds = false;
        }

        return formatter.formatElapsed(duration, withSeconds);
    }

    public static String formatElapsed(Duration duration) {
        return formatElapsed(duration, false);
    }

    /**
     * Prints hours and minutes as two-digit fields joined by colons, plus seconds when asked.
     * Hours do not wrap at a day, because Duration.toPeriod fills only time fields: 26 h 5 min 40
     * s prints as 26:06, or as 26:05:40 with seconds. Negative durations print as zero.
     */
    public static final String formatElapsed(Duration duration, boolean withSeconds) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        PeriodFormatterBuilder builder = (new PeriodFormatterBuilder()).printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").printZeroAlways()
                .minimumPrintedDigits(2).appendMinutes().appendSeparator(":");
        Duration dur;
        String result;
        if (withSeconds) {
            builder.printZeroAlways().minimumPrintedDigits(2).appendSeconds().appendSeparator(":");
            dur = INSTANCE
                    .longerOf(duration, Duration.ZERO);
        } else {
            // Without seconds, the value is rounded to the minute. For example, 59 s prints as
            // one minute.
            dur = INSTANCE
                    .truncateDurationToMinute(
                            INSTANCE.longerOf(duration, Duration.ZERO));
        }

        result = builder.toFormatter().print(dur.toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(result, "sFormatter.print(dur.toPeriod())");
        return result;
    }

    /**
     * Both patterns are compiled on every call, and only the one chosen by use24Hr is printed, in
     * the default time zone.
     */
    public static final String formatDateTime(String format12Hr, String format24Hr,
            DateTime dateTime,
            boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(format12Hr, "format12Hr");
        Intrinsics.checkParameterIsNotNull(format24Hr, "format24Hr");
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        DateTimeFormatter format12 = DateTimeFormat.forPattern(format12Hr);
        DateTimeFormatter format24 = DateTimeFormat.forPattern(format24Hr);
        String formatted;
        if (use24Hr) {
            formatted = format24.withZone(DateTimeZone.getDefault()).print((ReadableInstant) dateTime);
            Intrinsics.checkExpressionValueIsNotNull(formatted, "format24.withZone(DateTi…efault()).print(dateTime)");
        } else {
            formatted = format12.withZone(DateTimeZone.getDefault()).print((ReadableInstant) dateTime);
            Intrinsics.checkExpressionValueIsNotNull(formatted, "format12.withZone(DateTi…efault()).print(dateTime)");
        }

        return formatted;
    }

    /**
     * Under one hour, prints minutes and two-digit seconds, so 5 min 7 s gives 5m 07s. From one
     * hour on, prints hours and minutes and leaves seconds out, so 1 h 5 min 40 s gives 1h 5m.
     * Negative durations take the under-an-hour branch and print as 0m 00s.
     */
    public static final String formatDurationHm(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
        if (!duration.isShorterThan((ReadableDuration) Duration
                .standardHours(1L))) {
            builder.appendHours().appendSuffix("h ");
        }

        builder.printZeroAlways().appendMinutes().appendSuffix("m");
        if (duration.isShorterThan((ReadableDuration) Duration
                .standardHours(1L))) {
            builder.printZeroAlways().minimumPrintedDigits(2).appendLiteral(" ").appendSeconds().appendSuffix("s");
        }

        PeriodFormatter printer = builder.toFormatter();
        String result = printer.print(INSTANCE
                .longerOf(duration, Duration.ZERO)
                .toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(result, "sFormatter.print(dur.toPeriod())");
        return result;
    }

    public static final String formatTime(DateTime dateTime, boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return formatDateTime("hh:mm a", "HH:mm", dateTime, use24Hr);
    }

    public static final String formatTimeWithSeconds(DateTime dateTime, boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return formatDateTime("hh:mm:ss a", "HH:mm:ss", dateTime, use24Hr);
    }

    public static final String formatDayOfWeekMmDd(LocalDate date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String formatted = dayOfWeekMmDdFormatter
                .withZone(DateTimeZone.getDefault()).print((ReadablePartial) date);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtDayOfWeekMmDd.withZon…getDefault()).print(date)");
        return formatted;
    }

    public static final String formatDayOfWeekMmDdYy(LocalDate date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String formatted = dayOfWeekMmDdYyFormatter
                .withZone(DateTimeZone.getDefault()).print((ReadablePartial) date);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtDayOfWeekMmDdYy.withZ…getDefault()).print(date)");
        return formatted;
    }

    /**
     * The zzz field prints the zone's short name.
     */
    public static final String formatDateTimeWithZone(DateTime date, boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        return formatDateTime("MM/dd/yyyy hh:mm:ss a zzz", "MM/dd/yyyy HH:mm:ss zzz", date,
                use24Hr);
    }

    public static final String formatDateTimeNoZone(DateTime date, boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        return formatDateTime("MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", date, use24Hr);
    }

    public static final String formatDMMMyyHhmm(DateTime dateTime) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        String formatted = dMMMyyHhmmFormatter
                .withZone(DateTimeZone.getDefault()).print((ReadableInstant) dateTime);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtdMMMyyHHmm.withZone(D…efault()).print(dateTime)");
        return formatted;
    }

    /**
     * The pattern keeps two spaces between the date and the time.
     */
    public static final String formatMmmDdYyyyTime(DateTime dateTime, boolean use24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return formatDateTime("MMM dd, yyyy  hh:mm a", "MMM dd, yyyy  HH:mm", dateTime, use24Hr);
    }

    /**
     * normalizedStandard moves whole 24-hour blocks into days, so 26 h 5 min prints as 1 day 2
     * hours 5 min, with a trailing space. Zero fields are left out, and milliseconds are never
     * printed.
     */
    public static final String formatTripTime(Duration timeWorked) {
        Intrinsics.checkParameterIsNotNull(timeWorked, "timeWorked");
        Period p = new Period(timeWorked);
        String formatted = tripTimeFormatter
                .print(p.normalizedStandard());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtTripTime.print(p.normalizedStandard())");
        return formatted;
    }

    /**
     * Rounds to the nearest minute first, so 61 min 40 s prints as 1 hour and 2 minutes. With less
     * than an hour, the zero hours field and the separator are left out, giving for example 45
     * minutes.
     */
    public static final String formatHourMinute(Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        String formatted = hourMinFormatter
                .print(INSTANCE
                        .truncateDurationToMinute(dur).toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtHourMin.print(JodaUti…stMinute(dur).toPeriod())");
        return formatted;
    }

    static {
        // The period formatters choose singular or plural suffixes from each field's value.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE MMM dd");
        dayOfWeekMmDdFormatter = formatter;
        formatter = DateTimeFormat.forPattern("EEE MMM dd, yyyy");
        dayOfWeekMmDdYyFormatter = formatter;
        formatter = DateTimeFormat.forPattern("d-MMM-yy HH:mm");
        dMMMyyHhmmFormatter = formatter;
        PeriodFormatter periodFormatter = (new PeriodFormatterBuilder()).appendDays().appendSuffix(" day ", " days ").appendHours()
                .appendSuffix(" hour ", " hours ").appendMinutes().appendSuffix(" min ",
                        " min ").appendSeconds().appendSuffix(" sec",
                        " sec").toFormatter();
        tripTimeFormatter = periodFormatter;
        periodFormatter = (new PeriodFormatterBuilder()).appendHours().appendSuffix(" hour", " hours").appendSeparator(" and ")
                .appendMinutes().appendSuffix(" minute", " minutes").printZeroNever().toFormatter();
        hourMinFormatter = periodFormatter;
    }
}
