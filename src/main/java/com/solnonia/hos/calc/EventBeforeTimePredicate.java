package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.f.b.k;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * Keeps records that start strictly before $time. A record starting exactly at $time is excluded.
 */
final class EventBeforeTimePredicate extends k implements kotlin.f.a.b_2 {
    final DateTime $time;

    @Override
    public Object a(Object o) {
        return invoke((IDriverHistory) o);
    }

    public final boolean invoke(IDriverHistory it) {
        return it.getTimeUpdated().compareTo((ReadableInstant)this.$time) < 0;
    }

    EventBeforeTimePredicate(DateTime time) {
        super(1);
        this.$time = time;
    }
}
