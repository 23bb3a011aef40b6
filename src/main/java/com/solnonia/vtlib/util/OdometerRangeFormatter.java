/*
 * Formats one VehicleOdometer as a "start - end" range in the requested unit. Each kilometre
 * reading is converted, rounded to a whole number and grouped by the default locale. When slip
 * seating is set, the slip range and the separator go in front, so the later range reads first.
 * This matches the newest-first order formatOdometerRanges uses when it joins entries with the
 * same separator.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.model.impl.OdometerUnits;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extends Kotlin's Lambda with arity 1 (see super(1)) so joinToString can call it as a Function1.
 */
final class OdometerRangeFormatter extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function1<OdometerCalculator.VehicleOdometer, String> {
    final OdometerUnits odometerUnit;
    final String separator;

    @Override
    public final String invoke(OdometerCalculator.VehicleOdometer it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        StringBuilder stringBuilder = new StringBuilder();
        long startOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(it.getStartOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
        long endOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(it.getEndOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
        kotlin.jvm.internal.StringCompanionObject stringCompanion = kotlin.jvm.internal.StringCompanionObject.INSTANCE;
        Locale locale = Locale.getDefault();
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
        Object[] rangeArgs = new Object[]{startOdometer, endOdometer};
        // With comma grouping, 1,234.6 km shown in kilometres becomes "1,235"; other default
        // locales may group with a dot or space.
        String range = String.format(locale, "%,d - %,d", Arrays.copyOf(rangeArgs, rangeArgs.length));
        Intrinsics.checkExpressionValueIsNotNull((Object)range, "java.lang.String.format(locale, format, *args)");
        // Inserting at 0 rather than appending is what lets the slip range, inserted later, end up
        // in front.
        stringBuilder.insert(0, range);
        if (it.isSlipSeatingEnabled()) {
            long slipSeatingStartOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(it.getSlipSeatingStartOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
            long slipSeatingEndOdometer = kotlin.math.MathKt.roundToLong(VbusServiceManager.Companion.convertOdometer(it.getSlipSeatingEndOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
            kotlin.jvm.internal.StringCompanionObject slipStringCompanion = kotlin.jvm.internal.StringCompanionObject.INSTANCE;
            Locale slipLocale = Locale.getDefault();
            Intrinsics.checkExpressionValueIsNotNull(slipLocale, "Locale.getDefault()");
            Object[] slipRangeArgs = new Object[]{slipSeatingStartOdometer, slipSeatingEndOdometer};
            // The separator is added after the slip range only, so an entry never ends with it and
            // does not double joinToString's separator.
            String slipFormat = "%,d - %,d" + this.separator;
            String slipRange = String.format(slipLocale, slipFormat, Arrays.copyOf(slipRangeArgs, slipRangeArgs.length));
            Intrinsics.checkExpressionValueIsNotNull((Object)slipRange, "java.lang.String.format(locale, format, *args)");
            stringBuilder.insert(0, slipRange);
        }

        String result = stringBuilder.toString();
        Intrinsics.checkExpressionValueIsNotNull((Object)result, "stringBuilder.toString()");
        return result;
    }

    OdometerRangeFormatter(OdometerUnits odometerUnit, String separator) {
        super(1);
        this.odometerUnit = odometerUnit;
        this.separator = separator;
    }
}
