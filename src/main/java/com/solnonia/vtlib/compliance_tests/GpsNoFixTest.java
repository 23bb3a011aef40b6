/*
 * Detects a positioning malfunction from accumulated time without a GPS fix. When the observed
 * value is above the minimum, each evaluation opens or extends a GpsNoFix record that begins at
 * the last valid location time and ends now. It then adds up the GpsNoFix time in the last 24
 * hours, or since the last positioning malfunction ended if that is later. If that total is longer
 * than the daily limit, it adds a MalPos event through the event factory. All inputs are fixed at
 * construction, so each instance reflects a single reading.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Tracks periods without a GPS fix and records a positioning malfunction once their total
 * within the last 24 hours exceeds the daily limit.
 */
public final class GpsNoFixTest extends ComplianceTest {

    private final double minimumValue;
    private final Duration gpsTimeoutLimit;
    private final double observedValue;
    @NotNull
    private final DateTime lastValidLocationTime;
    private final EventFactory eventFactory;

    public GpsNoFixTest(@NotNull IUserSession userSession,
                        double minimumValue,
                        @NotNull Duration gpsTimeoutDailyLimit,
                        double observedValue,
                        @NotNull DateTime timestampAtLastValidLocation,
                        @NotNull EldMalfunctionProvider eldMalfunctionDbHelper,
                        @NotNull EventFactory eventFactory,
                        @NotNull VtDevicePreferences devicePrefs) {
        super(userSession,
                EventType.MalPos,
                eldMalfunctionDbHelper,
                devicePrefs);

        this.minimumValue = minimumValue;
        this.gpsTimeoutLimit = gpsTimeoutDailyLimit;
        this.observedValue = observedValue;
        // This time is both the key used to find the GpsNoFix record and the begin time of any
        // record created here.
        this.lastValidLocationTime = timestampAtLastValidLocation;
        this.eventFactory = eventFactory;
    }

    @Override
    public boolean evaluate() {
        VbusData vbusData = getVbusData();
        // Detection is skipped when not eligible. When it runs, it writes records and may add an
        // event as side effects.
        return isEligible() && isMalfunctionDetected(vbusData);
    }

    @Override
    protected boolean isEligible() {
        return super.isEligible()
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalPos);
    }

    @Override
    protected boolean isMalfunctionDetected(@NotNull VbusData vbusData) {
        // Detection proceeds only when observedValue is strictly greater than minimumValue; equal
        // values return false and write nothing.
        if (observedValue <= minimumValue) return false;
        EldMalfunction activeEvent = getEldMalfunctionDbHelper().findEvent(getSelectedAssetId(), EventType.GpsNoFix, lastValidLocationTime);

        // Repeated evaluations during the same outage find the record created first and keep
        // moving its end to now.
        if (activeEvent == null) {
            createMalfunction();
        } else {
            updateMalfunction(activeEvent);
        }

        // The comparison is strict, so a total exactly equal to the limit adds no event.
        if (calculateGpsNoFixDuration().isLongerThan(gpsTimeoutLimit)) {
            eventFactory.createAddMalfunctionEvent(
                    getUserSession(),
                    vbusData,
                    EventType.MalPos,
                    null,
                    DateTime.now()
            ).execute();
        }
        // Returns true whenever the reading passed the minimum, whether or not the daily limit was
        // exceeded.
        return true;
    }

    private void createMalfunction() {
        // Unlike the tablet-charging record, this one is written already closed at the current
        // time, and later evaluations extend it.
        IModel eldMalfunction = new EldMalfunction.Builder()
                .assetId(getSelectedAssetId())
                .beginTimestamp(lastValidLocationTime)
                .eventType(EventType.GpsNoFix)
                .endTimestamp(DateTime.now())
                .offDutyIntervals(getDriverHistory().getYardMovesSpans())
                .build();

        getEldMalfunctionDbHelper().insert2(eldMalfunction);
    }

    private void updateMalfunction(EldMalfunction eldMalfunction) {
        IModel updated = new EldMalfunction.Builder(eldMalfunction)
                .endTimestamp(DateTime.now())
                .build();
        getEldMalfunctionDbHelper().update2(updated);
    }

    /**
     * @return Total time without a GPS fix during the previous 24 hours, counted from the end of
     * the last positioning malfunction if that is later.
     */
    private Duration calculateGpsNoFixDuration() {
        DateTime instant = DateTime.now();
        DateTime beginTimestamp = instant.minus(Duration.standardHours(24));
        EldMalfunction activeMalPosEvent = getEldMalfunctionDbHelper().findLatestByType(getSelectedAssetId(),
                EventType.MalPos);
        if (activeMalPosEvent != null && activeMalPosEvent.getEndTimestamp() != null) {
            // After a positioning malfunction ends, counting restarts from its end. For example,
            // one that ended 2 hours ago narrows the window to those 2 hours.
            beginTimestamp = TimeFormatter.INSTANCE.laterOf(beginTimestamp, activeMalPosEvent.getEndTimestamp());
        }

        List<EldMalfunction> events = getEldMalfunctionDbHelper().findEvents(EventType.GpsNoFix, beginTimestamp, instant, getSelectedAssetId());

        Duration result = new Duration(0);
        for (EldMalfunction event : events) {
            // Records that began before the window are clipped to it. With a window start of
            // 08:00, a record from 07:30 to 08:20 contributes 20 minutes.
            DateTime eventBegin = TimeFormatter.INSTANCE.laterOf(beginTimestamp, event.getBeginTimestamp());
            DateTime eventEnd = event.getEndTimestamp();
            // A record with no end is counted up to now.
            if (eventEnd == null) eventEnd = instant;
            Duration duration = new Duration(eventBegin, eventEnd);
            result = result.plus(duration);
        }

        return result;
    }
}
