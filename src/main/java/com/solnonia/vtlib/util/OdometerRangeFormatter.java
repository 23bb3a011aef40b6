package com.solnonia.vtlib.util;

import com.solnonia.hos.model.impl.OdometerUnits;

import java.util.Arrays;
import java.util.Locale;

import kotlin.f.b.j;

/**
 * Formats one entry as "start - end" in odometerUnit. With slip seating, the slip range and
 * separator come first.
 */
final class OdometerRangeFormatter extends kotlin.f.b.k implements kotlin.f.a.b_2<OdometerCalculator.VehicleOdometer, String> {
    final OdometerUnits odometerUnit;
    final String separator;

    @Override
    public final String a(OdometerCalculator.VehicleOdometer it) {
        j.b(it, "it");
        StringBuilder stringBuilder = new StringBuilder();
        long startOdometer = kotlin.g.a_2.b(VbusServiceManager.Companion.convertOdometer(it.getStartOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
        long endOdometer = kotlin.g.a_2.b(VbusServiceManager.Companion.convertOdometer(it.getEndOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
        kotlin.f.b.v stringCompanion = kotlin.f.b.v.a;
        Locale locale = Locale.getDefault();
        j.a(locale, "Locale.getDefault()");
        Object[] rangeArgs = new Object[]{startOdometer, endOdometer};
        // %,d groups digits by the default locale, so the text differs between locales.
        String range = String.format(locale, "%,d - %,d", Arrays.copyOf(rangeArgs, rangeArgs.length));
        j.a((Object)range, "java.lang.String.format(locale, format, *args)");
        stringBuilder.insert(0, range);
        if (it.isSlipSeatingEnabled()) {
            long slipSeatingStartOdometer = kotlin.g.a_2.b(VbusServiceManager.Companion.convertOdometer(it.getSlipSeatingStartOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
            long slipSeatingEndOdometer = kotlin.g.a_2.b(VbusServiceManager.Companion.convertOdometer(it.getSlipSeatingEndOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit));
            kotlin.f.b.v slipStringCompanion = kotlin.f.b.v.a;
            Locale slipLocale = Locale.getDefault();
            j.a(slipLocale, "Locale.getDefault()");
            Object[] slipRangeArgs = new Object[]{slipSeatingStartOdometer, slipSeatingEndOdometer};
            String slipFormat = "%,d - %,d" + this.separator;
            String slipRange = String.format(slipLocale, slipFormat, Arrays.copyOf(slipRangeArgs, slipRangeArgs.length));
            j.a((Object)slipRange, "java.lang.String.format(locale, format, *args)");
            // Both inserts go at index 0, so the slip range ends up first. Converted 1200 to 1350
            // with slip 1350 to 1400 reads "1,350 - 1,400\n*1,200 - 1,350" in an English locale.
            stringBuilder.insert(0, slipRange);
        }

        String result = stringBuilder.toString();
        j.a((Object)result, "stringBuilder.toString()");
        return result;
    }

    OdometerRangeFormatter(OdometerUnits odometerUnit, String separator) {
        super(1);
        this.odometerUnit = odometerUnit;
        this.separator = separator;
    }
}
