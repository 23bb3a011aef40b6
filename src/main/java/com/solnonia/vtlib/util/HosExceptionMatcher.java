package com.solnonia.vtlib.util;

import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IHosAlgorithm;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Finds remark events in the driver history that record a given HOS exception being added.
 */
public final class HosExceptionMatcher {

    private final IHosAlgorithm hosAlgo;

    public HosExceptionMatcher(IHosAlgorithm hosAlgo) {
        Intrinsics.checkParameterIsNotNull(hosAlgo, "hosAlgo");
        this.hosAlgo = hosAlgo;
    }

    /**
     * Gets the interval from six days before the current day start up to the current day start,
     * shortened to begin at the calculation time of the latest active record inside it.
     */
    private Interval getSevenDayInterval() {
        List<IDriverHistory> list;
        IDriverHistory history;

        list = hosAlgo.getHistory();
        DateTime now = DateTime.now();
        DateTime endDate = hosAlgo.getDayStart(now);
        // endDate is the start of the current day, so records from today fall outside the
        // interval.
        DateTime startDate = endDate.minusDays(6);

        // Scans backward from the week index of endDate. The first active record whose calc time
        // lies within startDate..endDate, inclusive at both ends, moves the start forward.
        for (int i = hosAlgo.getWeekIndex(endDate); i >= 0; --i) {
            history = list.get(i);
            if (history.getRecordStatus() == RecordStatus.Active) {
                DateTime dateTime = history.getCalc().getDayResetTime();

                if (dateTime != null && startDate.compareTo(dateTime) <= 0 &&
                        dateTime.compareTo(endDate) <= 0) {
                    startDate = dateTime;
                    break;
                }
            }
        }
        // Joda intervals are half-open, so an instant exactly at endDate is not contained.
        return new Interval(startDate, endDate);
    }

    public final boolean hasAddedRemark(HosException exception) {
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        return findMatchingRemark(exception) != null;
    }

    private final boolean isAddedRemark(IDriverHistory history, HosException exception) {
        String category = history.getNote();
        // Only Remark events qualify. Matching relies on exception.toString(), so changing that
        // text changes which remarks match.
        return history.getEventType() == EventType.Remark && kotlin.text.StringsKt
                .startsWith(category, "Added", false)
                && kotlin.text.StringsKt.contains((CharSequence) category, (CharSequence) exception.toString(), false);
    }

    private final boolean isRemovedRemark(IDriverHistory history, HosException exception) {
        String category = history.getNote();
        return history.getEventType() == EventType.Remark && kotlin.text.StringsKt
                .startsWith(category, "Removed", false)
                && kotlin.text.StringsKt.contains((CharSequence) category, (CharSequence) exception.toString(), false);
    }

    /**
     * Walks the history from newest to oldest and returns the latest add remark event inside the
     * interval that matches the given HOS Exception, unless a matching remove event comes first.
     */
    private IDriverHistory findMatchingRemark(HosException exception) {

        final Interval sevenDayInterval = getSevenDayInterval();
        List<IDriverHistory> records = hosAlgo.getHistory();
        for (int i = records.size() - 1; i >= 0; i--) {
            IDriverHistory record = records.get(i);
            // Skips inactive records and records updated at or after the interval end.
            if (record.getRecordStatus() != RecordStatus.Active
                    || sevenDayInterval.isBefore(record.getEventTime())) {
                continue;
            }
            // Stops at the first record older than the interval or at a matching remove. This way
            // a remove newer than every add hides those adds.
            if (!sevenDayInterval.contains(record.getEventTime())
                    || isRemovedRemark(record, exception)) {
                // Left the interval, or found a matching remove before any add.
                break;
            }
            if (isAddedRemark(record, exception)) {
                return record;
            }
        }

        return null;
    }
}
