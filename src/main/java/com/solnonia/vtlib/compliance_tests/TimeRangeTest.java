/*
 * Detects a time malfunction when the gap between two fixed times is longer than a minimum
 * duration. Eligibility adds only one rule: no active time malfunction for the selected asset.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeRangeTest extends ComplianceTest {

    private final DateTime beginTime;
    private final DateTime endTime;
    private final Duration minDuration;

    public TimeRangeTest(@NotNull IUserSession userSession,
                         @NotNull EldMalfunctionProvider eldMalfunctionDbHelper,
                         @NotNull VtDevicePreferences devicePrefs,
                         @NotNull DateTime beginTime,
                         @NotNull DateTime endTime,
                         @NotNull Duration minDuration) {
        super(userSession,
                EventType.MalTime,
                eldMalfunctionDbHelper,
                devicePrefs);

        this.beginTime = beginTime;
        this.endTime = endTime;
        this.minDuration = minDuration;
    }

    @Override
    protected boolean isEligible() {
        return super.isEligible()
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalTime);
    }

    @Override
    protected boolean isMalfunctionDetected(@NotNull VbusData vbusData) {
        // Ordering the two times first makes the gap non-negative whichever comes first. For
        // example, a begin of 10:00 and an end of 09:50 give 10 minutes.
        Duration timeRanged =
                new Duration(TimeFormatter.INSTANCE.earlierOf(endTime, beginTime),
                        TimeFormatter.INSTANCE.laterOf(endTime, beginTime));

        // Strictly longer, so a gap exactly equal to minDuration does not count.
        return timeRanged.isLongerThan(minDuration);
    }
}
