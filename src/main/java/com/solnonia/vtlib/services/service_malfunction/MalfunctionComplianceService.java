/*
 * Starts every compliance test in its set when the preference-observer lifecycle starts and stops
 * each one when it stops, iterating the same read-only set both times.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.PreferenceObserver;

import java.util.Collections;
import java.util.Set;

public final class MalfunctionComplianceService extends PreferenceObserver {
    private final Set<ComplianceTest> complianceTests;

    public MalfunctionComplianceService(Context context, Handler workerHandler, IUserSession userSession, Set<? extends ComplianceTest> complianceTests, VtDevicePreferences devicePrefs, SharedPreferences sharedPrefs) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        // The unmodifiable view blocks changes made through this field, but it still reflects any
        // later change the caller makes to the original set.
        Set<ComplianceTest> set = Collections.unmodifiableSet(complianceTests);
        this.complianceTests = set;
    }

    @Override
    protected void onStart() {
        for (ComplianceTest complianceTest : this.complianceTests) {
            complianceTest.start();
        }
    }

    @Override
    protected void onStop() {
        // Tests are stopped in the set's own iteration order, not in reverse.
        for (ComplianceTest complianceTest : this.complianceTests) {
            complianceTest.stop();
        }
    }
}
