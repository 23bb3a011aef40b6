/*
 * Turns date and time text into a Joda DateTime by trying a fixed list of patterns in turn and
 * keeping the first one that parses. Patterns ending in Z read the offset from the text and keep
 * it as the result's zone. Patterns without an offset are read as UTC, and so are the forms with a
 * literal 'Z' or 'GMT'. Four formatters are public so other code can format with the same
 * patterns; fileNameFormatter is never tried by parse.
 */
package com.solnonia.vtlib.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses date and time strings in a range of formats.
 */
public class DateTimeParser {
    /**
     * A bare date parses to midnight UTC of that day.
     */
    public static final DateTimeFormatter dateOnlyFormat = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    public static final DateTimeFormatter isoDateTimeZ = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
    /**
     * Underscores and dashes replace the space and colons so the text can be used in a file name;
     * with no zone set, it formats and parses in the JVM default zone.
     */
    public static final DateTimeFormatter fileNameFormatter = DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm-ss");
    public static final DateTimeFormatter isoDateTimeMillisZ = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);

    /**
     * withOffsetParsed makes the result carry the offset found in the text, such as +0200, instead
     * of converting it to another zone.
     */
    private static final DateTimeFormatter spaceDateTimeOffset = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter spaceDateTimeMillisOffset = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withOffsetParsed();
    private static final DateTimeFormatter dateOffset = DateTimeFormat.forPattern("yyyy-MM-ddZ").withOffsetParsed();
    private static final DateTimeFormatter spaceDateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter spaceDateTimeMillis = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    /**
     * hh is the 1 to 12 hour and aa the AM/PM marker, matched in the default locale.
     */
    private static final DateTimeFormatter usDateTime12h = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss aa").withZone(DateTimeZone.UTC);
    /**
     * GMT is literal text here, so the zone comes from withZone(UTC) and not from the string.
     */
    private static final DateTimeFormatter rfc1123Gmt = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter isoDateTime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter isoDateTimeMillis = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter isoDateTimeOffset = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter isoDateTimeMillisOffset = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();
    private static final DateTimeFormatter compactDateTime = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter compactDateTimeMillis = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter compactDateTimeOffset = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter compactDateTimeMillisOffset = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSSZ").withOffsetParsed();
    private static final DateTimeFormatter dashDateTime = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dashDateTimeMillis = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dashDateTimeOffset = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter dashDateTimeMillisOffset = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSSZ").withOffsetParsed();
    private static final DateTimeFormatter slashDateTime = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter slashDateTimeMillis = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter slashDateTimeOffset = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter slashDateTimeMillisOffset = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSSZ").withOffsetParsed();
    /**
     * Day-first date with a literal T between date and time.
     */
    private static final DateTimeFormatter dotDateTime = DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dotDateTimeOffset = DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ssZ").withOffsetParsed();

    /**
     * Parses a date string by trying each known format in turn.
     *
     * @param dateString the text to parse
     * @return the parsed DateTime, or null if no format matches
     */
    public static DateTime parse(String dateString) {
        // Each attempt returns null when its pattern does not fit, so result stays null until one
        // succeeds; after that the remaining checks skip their parse calls.
        DateTime result = parseWith(dateString, isoDateTimeMillisOffset);

        if (result == null) result = parseWith(dateString, spaceDateTimeOffset);
        if (result == null) result = parseWith(dateString, spaceDateTimeMillisOffset);
        // A date with an offset but no time parses to midnight at that offset.
        if (result == null) result = parseWith(dateString, dateOffset);
        if (result == null) result = parseWith(dateString, spaceDateTime);
        if (result == null) result = parseWith(dateString, spaceDateTimeMillis);
        if (result == null) result = parseWith(dateString, dateOnlyFormat);
        // Month-first, 12-hour text is tried before the ISO forms that have no offset.
        if (result == null) result = parseWith(dateString, usDateTime12h);
        if (result == null) result = parseWith(dateString, rfc1123Gmt);
        if (result == null) result = parseWith(dateString, isoDateTime);
        if (result == null) result = parseWith(dateString, isoDateTimeMillis);
        if (result == null) result = parseWith(dateString, isoDateTimeOffset);
        if (result == null) result = parseWith(dateString, isoDateTimeZ);
        if (result == null) result = parseWith(dateString, isoDateTimeMillisZ);
        // The compact forms have no separators inside the date part, so only eight date digits
        // followed by a space and a time can fit them.
        if (result == null) result = parseWith(dateString, compactDateTime);
        if (result == null) result = parseWith(dateString, compactDateTimeMillis);
        if (result == null) result = parseWith(dateString, compactDateTimeOffset);
        if (result == null) result = parseWith(dateString, compactDateTimeMillisOffset);
        // The dash and slash forms put the day or month first, so they cannot be confused with the
        // year-first patterns above.
        if (result == null) result = parseWith(dateString, dashDateTime);
        if (result == null) result = parseWith(dateString, dashDateTimeMillis);
        if (result == null) result = parseWith(dateString, dashDateTimeOffset);
        if (result == null) result = parseWith(dateString, dashDateTimeMillisOffset);
        if (result == null) result = parseWith(dateString, slashDateTime);
        if (result == null) result = parseWith(dateString, slashDateTimeMillis);
        if (result == null) result = parseWith(dateString, slashDateTimeOffset);
        if (result == null) result = parseWith(dateString, slashDateTimeMillisOffset);
        if (result == null) result = parseWith(dateString, dotDateTime);
        if (result == null) result = parseWith(dateString, dotDateTimeOffset);

        // Null here means no pattern accepted the text, and callers must handle it.
        return result;
    }

    /**
     * Turns the formatter's IllegalArgumentException into null so parse can chain attempts; any
     * other exception still reaches the caller.
     */
    private static DateTime parseWith(String dateString, DateTimeFormatter dateTimeFormatter) {
        try
        {
            return dateTimeFormatter.parseDateTime(dateString);
        }
        catch (IllegalArgumentException ex)
        {
            // Not in this format.
            return null;
        }
    }
}
