/*
 * Records a MalRecord malfunction when usable space in the app's files directory drops below a
 * fixed threshold. It holds back while a MalRecord is already active for the selected vehicle.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Data recording compliance: the ELD can no longer record events once the device's storage is
 * (nearly) full.
 */
public final class EldMalfunctionTest extends ComplianceTest {

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    private final Handler handler;

    public EldMalfunctionTest(IUserSession userSession, Handler handler, EldMalfunctionProvider eldMalfunctionDbHelper, VtDevicePreferences devicePrefs) {
        super(userSession, EventType.MalRecord, eldMalfunctionDbHelper, devicePrefs);
        this.handler = handler;
    }

    @Override
    protected boolean isEligible() {
        return super.isEligible() && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.MalRecord);
    }

    @Override
    protected boolean isMalfunctionDetected(VbusData vbusData) {
        // 5,000,000 usable bytes is below the limit and is detected. Exactly 5,242,880 is not,
        // since the comparison is strict.
        return getContext().getFilesDir().getUsableSpace() < MIN_FREE_BYTES;
    }
}
