/*
 * Orders Joda intervals by start instant; it sorts yard-move spans before they push back a
 * rest-reset time.
 */
package com.solnonia.hos.calc;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import org.joda.time.Interval;

public final class IntervalStartComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues((Comparable) ((Interval) a).getStart(), (Comparable) ((Interval) b).getStart());
    }
}
