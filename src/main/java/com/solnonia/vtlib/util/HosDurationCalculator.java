/*
 * Stateless helpers that answer hours-of-service questions from an IHosAlgorithm: the first active
 * cycle reset inside a range, the time already worked on a day, the time still available before
 * the next day, and on-duty plus driving time over a range. Each reads the algorithm's history or
 * dailies and returns Joda values.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.clock.DutyTotals;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class HosDurationCalculator {
    public static final HosDurationCalculator INSTANCE = new HosDurationCalculator();

    private HosDurationCalculator() {
    }

    // Cycle reset time of the first active record whose reset lies within [beginTime, endTime), or null.
    public static DateTime findFirstTimeInInterval(IHosAlgorithm hosAlg, DateTime beginTime, DateTime endTime) {
        // Records are tested in the order the range query returns them, so the first match wins.
        for (Object item : (Iterable<?>) HistoryUtils.getHistoryInRange(hosAlg.getHistory(), beginTime, endTime, false, false)) {
            IDriverHistory history = (IDriverHistory) item;
            if (!DriverHistoryActiveFilter.INSTANCE.isActive(history)) {
                continue;
            }
            DateTime startTime = DriverHistoryStartTimeMapper.INSTANCE.invoke(history);
            if (new Interval(beginTime, endTime).contains(startTime)) {
                return startTime;
            }
        }
        return null;
    }

    public static Duration getOnDutyTimeOnDay(IHosAlgorithm hosAlg, DateTime instant) {
        IDriverDaily daily = hosAlg.getDailyAt(instant);
        return hosAlg.getWorkSpan(instant, daily).getElapsed();
    }

    public static Duration getDurationUntilNextDay(IHosAlgorithm hosAlg, DateTime instant) {
        IDriverDaily currentDay = hosAlg.getDailyAt(instant);
        // Joda plusDays moves one calendar day and keeps the local time of the day's start.
        DateTime startOfDayTomorrow = currentDay.getStartTime().plusDays(1);
        return hosAlg.getWorkSpan(startOfDayTomorrow, currentDay).getAvailable();
    }

    public static Duration getOnDutyPlusDriveTime(IHosAlgorithm hosAlg, DateTime beginTime, DateTime endTime) {
        DutyTotals hosSum = new DutyTotals(hosAlg.getHistory(), beginTime, endTime, false, 8, null);
        // For example, 3 hours on duty plus 5 hours driving gives 8 hours.
        return hosSum.getOnDutyTime().plus(hosSum.getDriveTime());
    }
}
