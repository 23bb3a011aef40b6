/*
 * Turns the dialog's chosen break into a result Intent. attachView must run first: it stores the
 * view, sets the alarm switch from the stored flag and reads the country that later calls use.
 * onStartBreak maps the option position to a duration and event type per country, saves the switch
 * state and hands the Intent to the view.
 */
package com.solnonia.drivertraq.dialogs.startbreak;

import android.content.Intent;

import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import kotlin.NoWhenBranchMatchedException;

import org.joda.time.Duration;

public final class StartBreakPresenter implements StartBreakContract.Presenter {

    /**
     * Null until attachView; onStartBreak and onCancel both dereference it.
     */
    public StartBreakContract.View view;
    /**
     * Read once in attachView; if onStartBreak runs before that, switching on the null value
     * throws NullPointerException.
     */
    private Country country;
    private final IUserPreferenceUtil userPrefs;

    public StartBreakPresenter(IUserPreferenceUtil userPrefs) {
        this.userPrefs = userPrefs;
    }

    @Override
    public void attachView(StartBreakContract.View view) {

        this.view = view;

        // The alarm switch shows whether the break-over alert is on, as the last break left it.
        if (userPrefs.isExpired()) this.view.enableAlarm(); else this.view.disableAlarm();

        country = userPrefs.getCountry();
        this.view.showBreakOptions(country);
    }

    @Override
    public void onStartBreak(long breakId, String breakNote, boolean expired) {
        Duration duration;
        // breakId is the option position; for USA or Mexico, id 3 gives 34 hours, 122,400,000 ms,
        // and any id other than 0 to 5 gives zero.
        switch (country) {
            case USA:
            case Mexico:
                if (breakId == 0L) {
                    duration = Duration.standardMinutes(30L);
                } else if (breakId == 1L) {
                    duration = Duration.standardHours(2L);
                } else if (breakId == 2L) {
                    duration = Duration.standardHours(10L);
                } else if (breakId == 3L) {
                    duration = Duration.standardHours(34L);
                } else if (breakId == 4L) {
                    duration = Duration.standardHours(2L);
                } else if (breakId == 5L) {
                    duration = Duration.standardHours(8L);
                } else {
                    duration = Duration.ZERO;
                }
                break;
            // Canada has ids 0 to 9; for example id 6 gives 72 hours, and any other id gives zero.
            case Canada:
                if (breakId == 0L) {
                    duration = Duration.standardMinutes(30L);
                } else if (breakId == 1L) {
                    duration = Duration.standardHours(2L);
                } else if (breakId == 2L) {
                    duration = Duration.standardHours(8L);
                } else if (breakId == 3L) {
                    duration = Duration.standardHours(10L);
                } else if (breakId == 4L) {
                    duration = Duration.standardHours(24L);
                } else if (breakId == 5L) {
                    duration = Duration.standardHours(36L);
                } else if (breakId == 6L) {
                    duration = Duration.standardHours(72L);
                } else if (breakId == 7L) {
                    duration = Duration.standardHours(2L);
                } else if (breakId == 8L) {
                    duration = Duration.standardHours(8L);
                } else if (breakId == 9L) {
                    duration = Duration.standardHours(10L);
                } else {
                    duration = Duration.ZERO;
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        EventType eventType;
        switch (country) {
            case USA:
            case Mexico:
                // Ids below 4 are OffDuty and the rest Sleeper, so an id above 5 yields a
                // zero-length Sleeper break.
                eventType = breakId < 4 ? EventType.OffDuty : EventType.Sleeper;
                break;
            case Canada:
                // Ids 0 to 6 are OffDuty and 7 to 9 Sleeper; id 8 gives an 8-hour Sleeper break.
                eventType = breakId < 7 ? EventType.OffDuty : EventType.Sleeper;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Stores the switch state so that the next attachView sets the switch the same way.
        userPrefs.setExpired(expired);
        // EventType goes in as a Serializable extra; a label X becomes the note "Starting X
        // Break".
        Intent data = new Intent().putExtra("DURATION_MILLIS", duration.getMillis()).putExtra("EVENT_TYPE", eventType).putExtra("BREAK_NOTE", "Starting " + breakNote + " Break");
        view.finishWithResult(data);
    }

    @Override
    public void onCancel() {
        view.cancelDialog();
    }

}
