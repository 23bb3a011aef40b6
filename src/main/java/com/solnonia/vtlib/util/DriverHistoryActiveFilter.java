/*
 * Kotlin one-argument predicate that keeps driver-history records in an active duty status. invoke
 * casts its argument and returns the boxed result of isActive.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DriverHistoryActiveFilter extends Lambda implements Function1 {
    public static final DriverHistoryActiveFilter INSTANCE = new DriverHistoryActiveFilter();

    public final boolean isActive(IDriverHistory it) {
        return it.isActiveDutyStatus();
    }

    @Override
    public Object invoke(Object item) {
        return this.isActive((IDriverHistory) item);
    }

    DriverHistoryActiveFilter() {
        super(1);
    }
}
