package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IDriverDaily;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * The driver's dailies by date, as the hours-of-service calculation reads them.
 */
public interface IDriverDailyCache {

    /** The stored daily for the date, or null when there is none. */
    IDriverDaily getDaily(LocalDate date);

    void store(List<? extends IDriverDaily> dailies);

    void remove(List<? extends IDriverDaily> dailies);

    List<IDriverDaily> all();
}
