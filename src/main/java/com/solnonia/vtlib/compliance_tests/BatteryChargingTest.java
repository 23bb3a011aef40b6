/*
 * Watches Android battery broadcasts to raise a power diagnostic when the tablet is off its
 * charger with a low battery. Each broadcast is handed to the worker handler, which updates the
 * charging and low-battery flags and then acts for the selected asset. It first opens or closes a
 * TabletNotCharging record. If the tablet is charging, it reports every active power diagnostic or
 * malfunction as an event; otherwise it runs the inherited evaluate(). startMonitoring must run
 * before stopMonitoring.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Tracks battery state and reports a power diagnostic when the tablet is not charging and the
 * battery has discharged below the allowable level.
 */
public final class BatteryChargingTest extends ComplianceTest {

    /**
     * Fraction of a full charge below which the battery counts as low. With a scale of 100, a
     * level of 14 gives 0.14 and is low, while 15 gives exactly 0.15 and is not.
     */
    private static final double lowBatteryLevel = 0.15;
    /**
     * Threshold used instead in debug mode, so any level short of a full charge counts as low.
     */
    private static final double debugBatteryLevel = 1.0;
    @NotNull
    private final Handler workerHandler;
    /**
     * The battery receiver writes this flag and charging on the worker thread; the eligibility and
     * detection checks read them.
     */
    private boolean batteryLow;
    private final BroadcastReceiver batteryReceiver;
    private final EventFactory eventFactory;
    private boolean charging;

    public BatteryChargingTest(@NotNull IUserSession userSession,
                               @NotNull Handler workerHandler,
                               @NotNull EldMalfunctionProvider eldMalfunctionDbHelper,
                               @NotNull EventFactory eventFactory,
                               @NotNull VtDevicePreferences devicePrefs) {
        super(userSession,
                EventType.DiagPower,
                eldMalfunctionDbHelper,
                devicePrefs
        );

        this.workerHandler = workerHandler;
        this.eventFactory = eventFactory;
        // Starting as charging keeps the not-charging checks from firing before the first battery
        // broadcast arrives.
        this.charging = true;

        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent batteryStatus) {
                // onReceive runs on the main thread, so the record queries and writes are moved
                // onto the worker handler.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both flags are set before either branch, so evaluateTabletCharging,
                        // recordPowerEvents and evaluate all see the state from this broadcast.
                        batteryLow = isBatteryLow(batteryStatus);
                        charging = isCharging(batteryStatus);

                        Long assetId = getSelectedAssetId();

                        // With no asset selected, nothing is recorded, but the flags above still
                        // change.
                        if (assetId != null) {
                            evaluateTabletCharging(assetId);

                            if (charging) {
                                recordPowerEvents(assetId);
                            } else {
                                evaluate();
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public void startMonitoring() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
        // current state at once and then each later change.
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void stopMonitoring() {
        // Android throws if the receiver is not registered, so this must follow startMonitoring.
        getContext().unregisterReceiver(batteryReceiver);
    }

    @Override
    protected boolean isEligible() {
        // Adds two conditions: a vehicle bus connection, and no active power malfunction for the
        // selected asset.
        return super.isEligible()
                && isVbusConnected()
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalPower);
    }

    @Override
    protected boolean isMalfunctionDetected(@NotNull VbusData vbusData) {
        // Requires the tablet off charge, a low battery, no active power diagnostic for the asset,
        // and an unpaused user session.
        return !charging && batteryLow
                && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.DiagPower) && !getUserSession().isPaused();
    }

    private boolean isCharging(@NotNull Intent batteryStatus) {
        // A missing status extra yields -1 and counts as not charging. A full battery still on the
        // charger counts as charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    private boolean isBatteryLow(@NotNull Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The scale is cast to double so that integer division does not truncate the ratio to 0.
        double batteryPct = level / (double) scale;

        return getDevicePrefs().isDebugMode() ? batteryPct < debugBatteryLevel : batteryPct < lowBatteryLevel;
    }

    /**
     * Keeps at most one open TabletNotCharging record, marked by a null end timestamp. One is
     * opened when the test is eligible, the tablet is off charge and the battery is low, and none
     * is open. The open record is closed once any of those conditions stops holding.
     */
    private void evaluateTabletCharging(long assetId) {
        EldMalfunction tabletCharging = getEldMalfunctionDbHelper().findLatestByType(assetId,
                EventType.TabletNotCharging);

        if (isEligible() && !charging && batteryLow) {
            if (tabletCharging == null || tabletCharging.getEndTimestamp() != null) {
                createTabletMalfunction(assetId);
            }
        } else if (tabletCharging != null && tabletCharging.getEndTimestamp() == null) {
            updateMalfunction(tabletCharging);
        }
    }

    private void createTabletMalfunction(long assetId) {
        // No end timestamp is set, so evaluateTabletCharging treats the record as open until
        // updateMalfunction gives it one.
        IModel create = new EldMalfunction.Builder()
                .beginTimestamp(DateTime.now())
                .eventCode(EventType.TabletNotCharging.getCode())
                .eventType(EventType.TabletNotCharging)
                .offDutyIntervals(getDriverHistory().getYardMovesSpans())
                .assetId(assetId)
                .restState(RestState.DIRTY)
                .build();

        getEldMalfunctionDbHelper().insert2(create);
    }

    private void updateMalfunction(EldMalfunction eldMalfunction) {
        // Copies the record and sets only its end time, to now, which closes it.
        IModel updated = new EldMalfunction.Builder(eldMalfunction)
                .endTimestamp(DateTime.now())
                .build();
        getEldMalfunctionDbHelper().update2(updated);
    }

    private void recordPowerEvents(long assetId) {

        // This runs on every charging broadcast, so each active record is reported again whenever
        // the battery state changes.
        List<EldMalfunction> malfunctions = getEldMalfunctionDbHelper().findActiveByTypes(assetId, EventType.DiagPower, EventType.MalPower);
        for (EldMalfunction eldMalfunction : malfunctions) {
            eventFactory.createMalfunctionEvent(
                    getUserSession(),
                    getVbusData(),
                    eldMalfunction,
                    DateTime.now()
            ).execute();
        }
    }
}
