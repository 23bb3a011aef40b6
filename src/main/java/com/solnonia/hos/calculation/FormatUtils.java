/*
 * Turns values into fixed-format strings: length-limited text, uppercase hex, whole-number
 * distances, engine hours with one decimal, and one-character flags and codes. Every String.format
 * call uses Locale.US, so separators and digits do not change with the device locale. Distance
 * inputs are multiplied by UnitConversions' miles-per-kilometer factor before being capped, and a
 * negative input or a forceZero flag returns a zero string instead. The methods keep no state and
 * are reached through INSTANCE.
 */
package com.solnonia.hos.calculation;

import com.solnonia.hos.model.impl.UserPermission;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

public final class FormatUtils {
   /**
    * Joda-style patterns with no separators: two-digit month, day and year, and 24-hour hour,
    * minute and second.
    */
   private static final String DATE_FORMAT = "MMddyy";
   private static final String TIME_FORMAT = "HHmmss";
   /**
    * Caps that keep formatted numbers within a fixed width; the engine-hour pair gives one long
    * and one short form of the same format.
    */
   private static final int MAX_ODOMETER = 9999999;
   private static final int MAX_VEHICLE_MILES = 9999;
   private static final double MAX_ENGINE_HOURS = 99999.9D;
   private static final double MAX_ENGINE_HOURS_SHORT = 99.9D;
   private static final int MAX_LENGTH_9 = 9;
   private static final int MAX_LENGTH_40 = 40;
   private static final int MAX_LENGTH_10 = 10;
   private static final int MAX_LENGTH_32 = 32;
   /**
    * The remark and wrap limits are separate constants with the same value, so changing one does
    * not affect the other method.
    */
   private static final int MAX_REMARK_LENGTH = 60;
   private static final int MIN_LENGTH_5 = 5;
   private static final int MAX_WRAP_LENGTH = 60;
   public static final FormatUtils INSTANCE = new FormatUtils();

   private FormatUtils() {
   }

   public final String getDateFormat() {
      return DATE_FORMAT;
   }

   public final String getTimeFormat() {
      return TIME_FORMAT;
   }

   // Cuts at the first space at or after the limit, keeping whole words
   public final String truncateRemark(String text) {
      String result;
      // Example: for a 70-character remark whose first space at or after index 60 is at 63, the
      // first 63 characters are kept. With no space from index 60 on, the whole text is kept. Null
      // and text of 60 characters or fewer pass through unchanged.
      if (text != null && text.length() > MAX_REMARK_LENGTH) {
         int end = StringsKt.indexOf((CharSequence)text, " ", MAX_REMARK_LENGTH, false);
         if (end < 0) {
            end = text.length();
         }

         result = text.substring(0, end);
         Intrinsics.checkExpressionValueIsNotNull(result, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
      } else {
         result = text;
      }

      return result;
   }

   public final String truncateNote(String text) {
      String result;
      // Unlike truncateRemark, null or text shorter than five characters becomes an empty string.
      // Longer text follows the same space rule, with a limit of 60.
      if (text == null || text.length() < MIN_LENGTH_5) {
         result = "";
      } else if (text.length() <= MAX_WRAP_LENGTH) {
         result = text;
      } else {
         int end = StringsKt.indexOf((CharSequence)text, " ", MAX_WRAP_LENGTH, false);
         if (end < 0) {
            end = text.length();
         }

         result = text.substring(0, end);
         Intrinsics.checkExpressionValueIsNotNull(result, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
      }

      return result;
   }

   public final String toHexByte(int value) {
      // Masking with 255 keeps only the low byte, so -1 formats as FF and 256 as 00.
      String hex = String.format(Locale.US, "%02X", value & 255);
      Intrinsics.checkExpressionValueIsNotNull(hex, "java.lang.String.format(\u2026tDataCheckValue and 0xFF)");
      return hex;
   }

   public final String toDataCheckByte(int value) {
      // Same masking and two-digit format as toHexByte.
      String hex = String.format(Locale.US, "%02X", value & 255);
      Intrinsics.checkExpressionValueIsNotNull(hex, "java.lang.String.format(\u2026eDataCheckValue and 0xFF)");
      return hex;
   }

   public final String toHexShort(int value) {
      // Keeps the low 16 bits and always prints four digits; e.g. 65537 formats as 0001.
      String hex = String.format(Locale.US, "%04X", value & '\uffff');
      Intrinsics.checkExpressionValueIsNotNull(hex, "java.lang.String.format(\u2026ataCheckValue and 0xFFFF)");
      return hex;
   }

   public final String truncateToNineChars(String text) {
      String result;
      if (text != null && text.length() > MAX_LENGTH_9) {
         // A hard cut with no word boundary. Null is returned as null.
         result = text.substring(0, MAX_LENGTH_9);
         Intrinsics.checkExpressionValueIsNotNull(result, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
      } else {
         result = text;
      }

      return result;
   }

   public final String truncateToTenChars(String text) {
      String result;
      if (text != null && text.length() > MAX_LENGTH_10) {
         result = text.substring(0, MAX_LENGTH_10);
         Intrinsics.checkExpressionValueIsNotNull(result, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
      } else if (text == null) {
         result = "";
      } else {
         result = text;
      }

      return result;
   }

   public final String formatVehicleMiles(double value, boolean forceZero) {
      String result;
      // Either a negative value or forceZero gives the literal 0. Otherwise the converted value is
      // capped at 9999 and rounded to a whole number by %.0f.
      if (!forceZero && !(value < (double)0)) {
         double miles = value * UnitConversions.INSTANCE.getMilesPerKilometer();
         result = String.format(Locale.US, "%.0f", Math.min(miles, (double)MAX_VEHICLE_MILES));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(\u2026EHICLE_MILES.toDouble()))");
      } else {
         result = "0";
      }

      return result;
   }

   public final String formatOdometer(double value, boolean forceZero) {
      String result;
      if (!forceZero && !(value < (double)0)) {
         double miles = value * UnitConversions.INSTANCE.getMilesPerKilometer();
         // Same steps as formatVehicleMiles, but capped at 9999999.
         result = String.format(Locale.US, "%.0f", Math.min(miles, (double)MAX_ODOMETER));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(\u2026EHICLE_MILES.toDouble()))");
      } else {
         result = "0";
      }

      return result;
   }

   public final String formatEngineHours(Duration engineHours, boolean forceZero) {
      Intrinsics.checkParameterIsNotNull(engineHours, "engineHours");
      String result;
      // A negative duration, or forceZero, gives 0.0.
      if (!forceZero && !engineHours.isShorterThan((ReadableDuration)Duration.ZERO)) {
         Locale locale = Locale.US;
         Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
         // getStandardSeconds drops milliseconds, and dividing by 3600 gives hours, capped at
         // 99.9; e.g. 5400 seconds formats as 1.5.
         Object[] args = new Object[]{Math.min((double)engineHours.getStandardSeconds() / 3600.0D, MAX_ENGINE_HOURS_SHORT)};
         result = String.format(locale, "%.1f", Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(locale, format, *args)");
      } else {
         result = "0.0";
      }

      return result;
   }

   public final String formatEngineHoursLarge(Duration engineHours, boolean forceZero) {
      Intrinsics.checkParameterIsNotNull(engineHours, "engineHours");
      String result;
      if (!forceZero && !engineHours.isShorterThan((ReadableDuration)Duration.ZERO)) {
         Locale locale = Locale.US;
         Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
         // Same as formatEngineHours with the larger cap, so 200000 hours formats as 99999.9.
         Object[] args = new Object[]{Math.min((double)engineHours.getStandardSeconds() / 3600.0D, MAX_ENGINE_HOURS)};
         result = String.format(locale, "%.1f", Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(locale, format, *args)");
      } else {
         result = "0.0";
      }

      return result;
   }

   public final String formatCappedValue(double value) {
      String result;
      if (value < (double)0) {
         result = "0";
      } else {
         Locale locale = Locale.US;
         Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
         // The converted value is capped at 6, so the output is always a whole number from 0 to 6.
         double capped = Math.min(value * UnitConversions.INSTANCE.getMilesPerKilometer(), 6.0D);
         Object[] args = new Object[]{capped};
         result = String.format(locale, "%.0f", Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(locale, format, *args)");
      }

      return result;
   }

   public final String formatDoubleWithCodes(double value, boolean oneDecimal) {
      int decimals;
      if (oneDecimal) {
         decimals = 1;
      } else {
         decimals = 2;
      }

      String format = "%." + decimals + 'f';
      String result;
      // Exact equality against three UnitConversions values returns a one-letter code before any
      // numeric formatting. Other values print with one or two decimals; e.g. 3.14159 with
      // oneDecimal true gives 3.1.
      if (value == (double)UnitConversions.INSTANCE.getThousandTwo()) {
         result = "E";
      } else if (value == (double)UnitConversions.INSTANCE.getThousandOne()) {
         result = "M";
      } else if (value == (double)UnitConversions.INSTANCE.getMetersPerKilometer()) {
         result = "X";
      } else {
         Locale locale = Locale.US;
         Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
         Object[] args = new Object[]{value};
         result = String.format(locale, format, Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(locale, format, *args)");
      }

      return result;
   }

   public final String formatHexLong(Long value) {
      String result;
      if (value == null) {
         result = "0";
      } else {
         Locale locale = Locale.US;
         Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
         // Only the low 16 bits are kept, and %X adds no padding, so 0x1000A formats as A. A null
         // value gives 0.
         long masked = value & 65535L;
         Object[] args = new Object[]{masked};
         result = String.format(locale, "%X", Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(locale, format, *args)");
      }

      return result;
   }

   public final String truncateToFortyChars(String text) {
      String result;
      if (text != null && text.length() > MAX_LENGTH_40) {
         result = text.substring(0, MAX_LENGTH_40);
         Intrinsics.checkExpressionValueIsNotNull(result, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
      } else {
         result = text;
      }

      return result;
   }

   public final String formatOffsetHours(long offsetHours) {
      // The sign is dropped and the value is padded to two digits, so -5 gives 05.
      String result = String.format(Locale.US, "%02d", Math.abs(offsetHours));
      Intrinsics.checkExpressionValueIsNotNull(result, "java.lang.String.format(\u2026\", Math.abs(offsetHours))");
      return result;
   }

   public final String truncateToThirtyTwoChars(String text) {
      String result;
      if (text != null && text.length() > MAX_LENGTH_32) {
         // subSequence followed by toString gives the same first 32 characters as substring would.
         // Null passes through as null.
         result = text.subSequence(0, MAX_LENGTH_32).toString();
      } else {
         result = text;
      }

      return result;
   }

   public final String getDriverTypeCode(EnumSet<UserPermission> userVtPermissions) {
      Intrinsics.checkParameterIsNotNull(userVtPermissions, "userVtPermissions");
      String code;
      // Any set containing PERM_IS_DRIVER yields D; every other set, including an empty one,
      // yields S.
      if (userVtPermissions.contains(UserPermission.PERM_IS_DRIVER)) {
         code = "D";
      } else {
         code = "S";
      }

      return code;
   }

   public final String formatEmergencyFlag(boolean flag) {
      String result;
      if (flag) {
         result = "E";
      } else {
         result = "0";
      }

      return result;
   }

   public final String formatYesNoFlag(boolean flag) {
      String result;
      if (flag) {
         result = "1";
      } else {
         result = "0";
      }

      return result;
   }
}
