/*
 * Polls every 5 minutes and detects an engine synchronization malfunction. The malfunction is
 * detected when SyncEngine records in the last day, or since the latest MalSync ended if that is
 * later, total more than 30 minutes. The poll task runs evaluate() on the worker handler and
 * always reschedules itself. Eligibility is checked directly here: ELD regulation mode, a selected
 * asset, a connected vehicle bus that has started before, and no active MalSync.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RegulationMode;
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
 * Returns 'true' if engine synchronization was missing for more than 30 minutes in total
 * during the last 24 hours.
 */
public final class SyncTest extends ComplianceTest {

    private final Handler handler;
    private final Runnable pollTask;
    private final Duration pollInterval;
    private final Duration lossThreshold;

    public SyncTest(@NotNull IUserSession userSession,
                    @NotNull Handler workerHandler,
                    @NotNull EldMalfunctionProvider eldMalfunctionDbHelper,
                    @NotNull VtDevicePreferences devicePrefs) {
        super(userSession,
                EventType.MalSync,
                eldMalfunctionDbHelper,
                devicePrefs);


        this.handler = workerHandler;
        // The delay before the first poll and between later polls.
        this.pollInterval = Duration.standardMinutes(5);
        this.lossThreshold = Duration.standardMinutes(30);
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                try {
                    evaluate();
                } finally {
                    // Removing pending copies before posting keeps at most one poll queued, and
                    // finally keeps polling alive even if evaluate throws.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, pollInterval.getMillis());
                }
            }
        };
    }

    @Override
    public void startMonitoring() {
        handler.postDelayed(pollTask, pollInterval.getMillis());
    }

    @Override
    public void stopMonitoring() {
        handler.removeCallbacks(pollTask);
    }

    @Override
    protected boolean isEligible() {
        // Does not call the inherited eligibility check. The asset check comes before the
        // active-MalSync lookup, which uses the asset id.
        return getRegulationMode() == RegulationMode.ELD
                && getSelectedAssetId() != null
                && isVbusConnected()
                && getDevicePrefs().isVbusPreviouslyStarted()
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalSync);
    }

    @Override
    protected boolean isMalfunctionDetected(@NotNull VbusData vbusData) {
        Duration syncDuration = calculateSyncDuration();
        // Strictly longer, so exactly 30 minutes of missing sync does not count.
        return syncDuration.isLongerThan(lossThreshold);
    }

    /**
     * @return the total duration of engine sync events during the previous 24 hours period.
     */
    private Duration calculateSyncDuration() {
        DateTime instant = DateTime.now();
        DateTime beginTimestamp = instant.minus(Duration.standardDays(1));
        EldMalfunction activeMalPosEvent = getEldMalfunctionDbHelper().findLatestByType(getSelectedAssetId(), EventType.MalSync);
        if (activeMalPosEvent != null && activeMalPosEvent.getEndTimestamp() != null) {
            // Once a sync malfunction ends, only sync gaps after its end count toward a new one.
            beginTimestamp = TimeFormatter.INSTANCE.laterOf(beginTimestamp, activeMalPosEvent.getEndTimestamp());
        }

        List<EldMalfunction> events = getEldMalfunctionDbHelper().findEvents(EventType.SyncEngine, beginTimestamp, instant,
                getSelectedAssetId());

        Duration result = new Duration(0);
        for (EldMalfunction event : events) {
            // Records that started before the window are clipped to it, so a record from 09:50
            // with a window starting at 10:00 counts from 10:00.
            DateTime eventBegin = TimeFormatter.INSTANCE.laterOf(beginTimestamp, event.getBeginTimestamp());
            // Open records are counted up to now.
            DateTime eventEnd = event.getEndTimestamp() != null ? event.getEndTimestamp() : instant;
            Duration duration = new Duration(eventBegin, eventEnd);
            result = result.plus(duration);
        }

        return result;
    }
}
