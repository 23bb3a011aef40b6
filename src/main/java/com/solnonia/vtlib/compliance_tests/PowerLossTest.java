/*
 * Periodically checks whether automatically recorded driving overlapped periods when the tablet
 * was not charging. Once started, a poll task on the worker handler runs evaluate() every 5
 * minutes and reschedules itself. Detection sorts the TabletNotCharging records and clips each one
 * so that no moment is covered twice. It then sums each record's overlap with automatic driving
 * records and flags a malfunction when the total is longer than 30 minutes. The check is eligible
 * only while the charger is unplugged, the vehicle bus is connected and no power malfunction is
 * active.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * This test returns true if more than 30 minutes of driving occurred while the tablet was not
 * charging during the last 24 hours.
 */
public final class PowerLossTest extends ComplianceTest {

    @NotNull
    private final Handler handler;
    private final DriverHistoryDao driverHistoryDbHelper;
    private final Runnable pollTask;
    /**
     * The delay between polls, and before the first poll after startMonitoring.
     */
    private static final Duration testInterval = Duration.standardMinutes(5);
    /**
     * Driving time without charging must be strictly longer than this for a malfunction to be
     * detected.
     */
    private static final Duration lossThreshold = Duration.standardMinutes(30);

    public PowerLossTest(@NotNull IUserSession userSession,
                         @NotNull Handler workerHandler,
                         @NotNull EldMalfunctionProvider eldMalfunctionDbHelper,
                         @NotNull DriverHistoryDao driverHistoryDbHelper,
                         @NotNull VtDevicePreferences devicePrefs) {
        super(userSession,
                EventType.MalPower,
                eldMalfunctionDbHelper,
                devicePrefs
        );
        this.handler = workerHandler;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.pollTask =
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluate();
                        } finally {
                            // Reschedules in finally, so polling continues even if evaluate
                            // throws. Removing pending copies first leaves at most one copy
                            // queued, even if startMonitoring was called twice.
                            handler.removeCallbacks(this);
                            handler.postDelayed(this, testInterval.getMillis());
                        }
                    }
                };
    }

    @Override
    public void startMonitoring() {
        // The first check runs after one interval, not at once.
        handler.postDelayed(pollTask, testInterval.getMillis());
    }

    @Override
    public void stopMonitoring() {
        // Drops the pending poll. A poll that is already running still posts its next run from its
        // finally block.
        handler.removeCallbacks(pollTask);
    }

    @Override
    protected boolean isEligible() {
        // The charger state is read directly from the sticky battery intent on each check, not
        // from a cached flag.
        return super.isEligible()
                && !ChargerState.isPluggedIn(Companion, getContext())
                && isVbusConnected()
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalPower);
    }

    @Override
    protected boolean isMalfunctionDetected(@NotNull VbusData vbusData) {
        Duration powerLossDuration = calculatePowerLossDuration();
        return powerLossDuration.isLongerThan(lossThreshold);
    }

    /**
     * Sums the time within the last 24 hours, or since the last power malfunction ended if that
     * is later, during which the tablet was not charging while automatically recorded driving
     * took place.
     *
     * @return the total time spent driving while the tablet was not charging.
     */
    private Duration calculatePowerLossDuration() {
        DateTime instant = DateTime.now();
        // The window is the last day, or since the latest power malfunction ended if that is
        // later.
        DateTime beginTimestamp = instant.minusDays(1);
        EldMalfunction activeMalPosEvent = getEldMalfunctionDbHelper()
                .findLatestByType(getSelectedAssetId(), EventType.MalPower);

        if (activeMalPosEvent != null && activeMalPosEvent.getEndTimestamp() != null) {
            beginTimestamp = TimeFormatter.INSTANCE.laterOf(beginTimestamp, activeMalPosEvent.getEndTimestamp());
        }
        // Driving records are loaded once and compared against every not-charging interval.
        List<IDriverHistory> driverHistoryList = driverHistoryDbHelper.findByAssetInRange(getSelectedAssetId(), beginTimestamp, instant);
        List<EldMalfunction> events = new ArrayList<>(getEldMalfunctionDbHelper().findEvents(EventType.TabletNotCharging, beginTimestamp, instant, getSelectedAssetId()));
        // Begin order is what lets coveredUntil clip each record against everything processed
        // before it.
        Collections.sort(events, new Comparator<EldMalfunction>() {
            @Override
            public int compare(EldMalfunction a, EldMalfunction b) {
                return a.getBeginTimestamp().compareTo(b.getBeginTimestamp());
            }
        });

        Duration totalTabletNotChargingDuringDrivingTime = new Duration(0);
        // Never decreases: it is only set after the check below confirms the clipped record ends
        // at or after its clipped begin.
        DateTime coveredUntil = beginTimestamp;

        for (EldMalfunction event : events) {
            // A record starting before the covered point is clipped to start there. After records
            // from 10:00 to 10:40 and then from 10:20 to 11:00, the second one counts only from
            // 10:40.
            DateTime eventBegin = TimeFormatter.INSTANCE.laterOf(event.getBeginTimestamp(), coveredUntil);
            // A record with no end is treated as still open up to now.
            DateTime eventEnd = event.getEndTimestamp() != null ? event.getEndTimestamp() : instant;
            // The Interval constructor throws if the end is before the begin, so events ending
            // before the covered point are skipped.
            if (eventEnd.isBefore(eventBegin)) {
                continue;
            }
            coveredUntil = eventEnd;
            Interval tabletNotChargingInterval = new Interval(eventBegin, eventEnd);

            // Records are taken in begin order and each starts where earlier coverage ended, so
            // driving covered by two overlapping records is counted once.
            for (IDriverHistory driverHistory : driverHistoryList) {
                // Only records with automatic origin and the Driving event type count, so other
                // driving records are ignored.
                if (driverHistory.getRecordOrigin() == RecordOrigin.Auto && driverHistory.getEventType() == EventType.Driving) {
                    // The driving interval runs from getDeletedAt() to getValidBeginTime(), or to
                    // now when the latter is null.
                    DateTime driverHistoryEnd = driverHistory.getValidBeginTime() != null ? driverHistory.getValidBeginTime() : instant;
                    Interval driverInterval = new Interval(driverHistory.getDeletedAt(), driverHistoryEnd);
                    // overlap returns null when the intervals do not overlap, and such pairs add
                    // nothing.
                    Interval overlappingInterval = tabletNotChargingInterval.overlap(driverInterval);
                    if (overlappingInterval != null) {
                        totalTabletNotChargingDuringDrivingTime = totalTabletNotChargingDuringDrivingTime.plus(overlappingInterval.toDuration());
                    }
                }
            }
        }

        return totalTabletNotChargingDuringDrivingTime;
    }

    public static final class ChargerState {

        private ChargerState() {
        }

        /**
         * A static entry point taking the shared instance, so callers write
         * ChargerState.isPluggedIn(Companion, context).
         */
        public static boolean isPluggedIn(ChargerState receiver, @NotNull Context context) {
            return receiver.isPluggedIn(context);
        }

        private boolean isPluggedIn(@NotNull Context context) {
            // Registering a null receiver for this sticky action only returns the latest battery
            // intent; no receiver stays registered.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // With no intent or no plugged extra, the value is -1 and counts as unplugged.
            int plugged = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
            return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
    }

    /**
     * The shared ChargerState instance passed to isPluggedIn.
     */
    public static final ChargerState Companion = new ChargerState();

}
