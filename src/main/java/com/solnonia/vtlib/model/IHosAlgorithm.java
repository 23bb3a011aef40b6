/*
 * Declares the hours-of-service queries: TriSpan results for available, cycle, drive, off-duty,
 * on-duty, sleeper and work time at a given DateTime. It also looks up IDriverDaily records by
 * time or date and IDriverHistory records by id or uuid, plus the current and latest one.
 * Day-start, day-offset, week-index and local-date conversions round it out, along with
 * isInViolation and resetFrom. The available and cycle spans need only the time; the other five
 * span getters also take the day's IDriverDaily.
 */
package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.vtlib.model.impl.TriSpan;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public interface IHosAlgorithm {

    TriSpan getAvailableSpan(DateTime time);

    TriSpan getCycleSpan(DateTime time);

    TriSpan getDriveSpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getOffDutySpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getOnDutySpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getSleeperSpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getWorkSpan(DateTime time, IDriverDaily driverDaily);

    IDriverDaily getDailyAt(DateTime time);

    IDriverDaily getDailyForDate(LocalDate date);

    IDriverHistory getHistoryById(long id);

    IDriverHistory getCurrentHistory();

    Country getCountry();
    DateTime getDayStart(DateTime time);

    int getDayOffset(DateTime time);

    List<IDriverHistory> getHistory();

    List<IDriverHistory> getHistoryByUuid(UUID objectUuid);

    IDriverHistory getLatestHistory();

    TriSpan getSpanAt(DateTime dateTime);

    DateTime getStartTime();

    LocalDate toLocalDate(DateTime dateTime);

    IUserPreferenceUtil getUserPreferences();

    int getWeekIndex(DateTime time);

    boolean isInViolation();

    void resetFrom(DateTime time);
}
