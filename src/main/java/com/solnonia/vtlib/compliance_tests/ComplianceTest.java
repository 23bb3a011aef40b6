/*
 * Template for the malfunction and diagnostic checks. A subclass supplies isMalfunctionDetected
 * and may narrow isEligible, and evaluate combines the two, recording an AddMalfunctionEvent
 * through the application's event factory when both pass. start and stop are fixed entry points
 * that call the startMonitoring and stopMonitoring hooks, which do nothing unless overridden. The
 * class keeps only what its constructor receives. Vehicle data, connection status, the selected
 * vehicle and its regulation mode are looked up again on every call, from EventBus sticky events
 * and the application's user-session manager.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * One ELD malfunction or diagnostic test run by the malfunction service: while monitoring, each
 * evaluation that finds the test eligible and the malfunction present records it, as the ELD event
 * and the selected vehicle's open malfunction.
 */
public abstract class ComplianceTest {
    /**
     * Session passed to the malfunction event, and whose HOS algorithm supplies the current
     * history.
     */
    private final IUserSession userSession;
    /**
     * Event type recorded on each detection, fixed by the subclass at construction.
     */
    private final EventType eventType;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final VtDevicePreferences devicePrefs;

    protected ComplianceTest(IUserSession userSession, EventType eventType, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs) {
        this.userSession = userSession;
        this.eventType = eventType;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
    }

    public final void start() {
        startMonitoring();
    }

    public final void stop() {
        stopMonitoring();
    }

    public void startMonitoring() {
    }

    public void stopMonitoring() {
    }

    protected abstract boolean isMalfunctionDetected(VbusData vbusData);

    protected boolean isEligible() {
        // With no selected asset, getRegulationMode returns null, so the first comparison fails
        // and the result is false.
        return getRegulationMode() == RegulationMode.ELD && getSelectedAssetId() != null;
    }

    /** Records the malfunction when the test is eligible and detects it; returns whether it did. */
    public boolean evaluate() {
        // Because || stops at the first true, detection runs only once isEligible has passed, and
        // an ineligible test returns false without checking anything.
        if (!isEligible() || !isMalfunctionDetected(getVbusData())) return false;
        VtApplication.Companion.getInstance().getAppComponent().getEventFactory()
                .createAddMalfunctionEvent(userSession, getVbusData(), eventType, "", DateTime.now()).execute();
        // The result says execute was called. The history it returns is not inspected here.
        return true;
    }

    protected final VbusData getVbusData() {
        VbusDataHolder holder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        // With no holder posted yet, an empty VbusData is returned instead of null, so callers
        // always get an object.
        return holder != null ? holder.getVbusData() : new VbusData();
    }

    /** The selected vehicle's id: malfunctions are kept per asset. */
    protected final Long getSelectedAssetId() {
        return VtApplication.Companion.userSessionManager(getContext()).getSelectedAssetId();
    }

    protected final IDriverHistory getDriverHistory() {
        return userSession.getHosAlgorithm().getCurrentHistory();
    }

    protected final EldMalfunctionProvider getEldMalfunctionDbHelper() {
        return eldMalfunctionDbHelper;
    }

    protected final VtDevicePreferences getDevicePrefs() {
        return devicePrefs;
    }

    protected final IUserSession getUserSession() {
        return userSession;
    }

    protected final Context getContext() {
        return VtApplication.Companion.getInstance().getApplicationContext();
    }

    protected final boolean isVbusConnected() {
        ConnectionStatusHolder holder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        return holder != null && holder.getConnectionStatus().isConnected();
    }

    protected final RegulationMode getRegulationMode() {
        IAsset asset = VtApplication.Companion.userSessionManager(getContext()).getSelectedAsset();
        return asset != null ? asset.getRegulationMode() : null;
    }
}
