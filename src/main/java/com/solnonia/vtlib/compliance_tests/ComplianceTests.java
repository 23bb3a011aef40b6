package com.solnonia.vtlib.compliance_tests;

import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * The compliance state an event is recorded under: violated while the selected vehicle has an
 * active malfunction.
 */
public final class ComplianceTests {

    private final IDriverHistory history;
    private final IUserSession userSession;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final VtDevicePreferences devicePrefs;

    public ComplianceTests(IDriverHistory history, IUserSession userSession, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs) {
        this.history = history;
        this.userSession = userSession;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
    }

    public boolean isViolated() {
        // The selected asset is read on each call from the user-session manager, using the
        // application instance as context.
        Long assetId = VtApplication.Companion.userSessionManager(VtApplication.Companion.getInstance()).getSelectedAssetId();
        // No selected asset gives false without touching the store. Otherwise the answer is
        // whether the store has any active malfunction for that asset id.
        return assetId != null && eldMalfunctionDbHelper.hasActiveMalfunction(assetId);
    }
}
