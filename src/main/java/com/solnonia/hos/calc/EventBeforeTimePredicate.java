/*
 * Kotlin Function1 predicate that keeps a driver history record while its event time is strictly
 * before the captured time. findLastBreakEnd applies it with takeWhile, so the first record at or
 * after the instant ends the sequence.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.internal.Lambda;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

final class EventBeforeTimePredicate extends Lambda implements kotlin.jvm.functions.Function1 {
    final DateTime $time;

    @Override
    public Object invoke(Object o) {
        return invoke((IDriverHistory) o);
    }

    public final boolean invoke(IDriverHistory it) {
        return it.getEventTime().compareTo((ReadableInstant)this.$time) < 0;
    }

    EventBeforeTimePredicate(DateTime time) {
        super(1);
        this.$time = time;
    }
}
