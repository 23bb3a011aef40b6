/*
 * Records a MalTransfer malfunction through the base class's evaluate when the NetworkChecker
 * reports no network. It holds back while a MalTransfer is already active for the selected
 * vehicle.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.api.DriverSettings;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.NetworkChecker;

/**
 * Data transfer compliance: the device has no network, so the driver's records can't be sent.
 */
public final class NetworkSettingsTest extends ComplianceTest {

    private final AccountPropertyReader accountPropertyReader;
    private final EventFactory eventFactory;
    private final DriverSettings driverSettings;
    private final NetworkChecker networkChecker;
    private final Handler handler;

    /**
     * Unlike the other tests, the user session comes near the end of the parameter list, so
     * arguments must follow this order.
     */
    public NetworkSettingsTest(AccountPropertyReader accountPropertyReader, VtDevicePreferences devicePrefs, EldMalfunctionProvider eldMalfunctionDbHelper,
                               EventFactory eventFactory, DriverSettings driverSettings, NetworkChecker networkChecker, IUserSession userSession, Handler handler) {
        super(userSession, EventType.MalTransfer, eldMalfunctionDbHelper, devicePrefs);
        this.accountPropertyReader = accountPropertyReader;
        this.eventFactory = eventFactory;
        this.driverSettings = driverSettings;
        this.networkChecker = networkChecker;
        this.handler = handler;
    }

    @Override
    protected boolean isEligible() {
        // The guard keeps repeated evaluations during one outage from recording a second
        // MalTransfer. The asset id is non-null here because the base check runs first.
        return super.isEligible() && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalTransfer);
    }

    @Override
    protected boolean isMalfunctionDetected(VbusData vbusData) {
        // Only network availability at the moment of evaluation is checked, and the vehicle data
        // is ignored. A run with the vehicle bus disconnected can still detect.
        return !networkChecker.isNetworkAvailable();
    }
}
