/*
 * Comparator for the per-uuid TreeSets in BaseHosAlgorithm; it looks only at event times.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import java.util.Comparator;

import org.joda.time.ReadableInstant;

// Orders history entries newest first.
final class HistoryTimestampComparator<T> implements Comparator {
    public static final HistoryTimestampComparator INSTANCE = new HistoryTimestampComparator();

    private HistoryTimestampComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareByTimestamp((IDriverHistory) o1, (IDriverHistory) o2);
    }

    /**
     * Swapped arguments give descending order; equal times return 0, which a TreeSet treats as a
     * duplicate.
     */
    public final int compareByTimestamp(IDriverHistory a, IDriverHistory b) {
        return b.getEventTime().compareTo((ReadableInstant) a.getEventTime());
    }
}
