/*
 * Kotlin Function1 predicate that accepts a driver history record when getDurationUntil the
 * captured time is more than one minute. findLastBreakEnd filters with it, so records of a minute
 * or less are left out of break detection.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.internal.Lambda;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

final class LongEventPredicate extends Lambda implements kotlin.jvm.functions.Function1 {
    final DateTime $time;

    @Override
    public Object invoke(Object o) {
        return invoke((IDriverHistory) o);
    }

    public final boolean invoke(IDriverHistory it) {
        return it.getDurationUntil(this.$time).compareTo((ReadableDuration)Duration.standardMinutes(1L)) > 0;
    }

    LongEventPredicate(DateTime time) {
        super(1);
        this.$time = time;
    }
}
