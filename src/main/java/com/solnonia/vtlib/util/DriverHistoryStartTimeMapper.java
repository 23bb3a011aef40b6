/*
 * Kotlin one-argument function that maps a driver-history record to the day reset time of its
 * calc. HosDurationCalculator uses it to pick reset times within a range.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.joda.time.DateTime;

final class DriverHistoryStartTimeMapper extends Lambda<DateTime> implements Function1<IDriverHistory, DateTime> {
    public static final DriverHistoryStartTimeMapper INSTANCE = new DriverHistoryStartTimeMapper();

    @Override
    public final DateTime invoke(IDriverHistory it) {
        // The cycle reset time of the record's calc.
        return it.getCalc().getDayResetTime();
    }

    DriverHistoryStartTimeMapper() {
        super(1);
    }
}
