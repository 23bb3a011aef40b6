package com.solnonia.vtlib.commands;

import com.solnonia.hos.model.IDriverHistory;

import org.joda.time.DateTime;

/**
 * What happens to a driver's history when an event is recorded for the session.
 */
public interface EldEventActions {
    /** Called with a freshly built record, before it is saved. */
    void handleHistory(IDriverHistory history);

    /** Called after a duty-status record at this time; the HOS figures are worked out again from it. */
    void handleTime(DateTime time);

    /** Stores a new record, hands it to the HOS engine and asks for a sync. */
    void saveHistory(IDriverHistory history);
}
