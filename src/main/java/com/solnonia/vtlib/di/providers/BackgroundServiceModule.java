/*
 * Static builders that assemble the background services and compliance tests from their
 * dependencies, and the factory classes in this package call them and null-check each result.
 * createServiceThread starts a HandlerThread before returning it, and createHandler binds a
 * Handler to that thread's looper. Each service and test builder takes a Handler, and when given
 * the one from createHandler, its work runs on that background thread. getUserPreferenceUtil reads
 * from the IUserSession that getUserSession takes from UserSessionManager. Most builders forward
 * their arguments to a constructor in the same order, but newNetworkSettingsTest reorders them.
 */
package com.solnonia.vtlib.di.providers;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.solnonia.hos.calculation.ShortHaulAirMilesWarner;
import com.solnonia.vtlib.api.DriverSettings;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.compliance_tests.BatteryChargingTest;
import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.compliance_tests.DriverHistorySyncTest;
import com.solnonia.vtlib.compliance_tests.EldMalfunctionTest;
import com.solnonia.vtlib.compliance_tests.NetworkSettingsTest;
import com.solnonia.vtlib.compliance_tests.PowerLossTest;
import com.solnonia.vtlib.compliance_tests.SyncTest;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.location.LocationService;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPoller;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionComplianceService;
import com.solnonia.vtlib.services.service_violation.DriverViolationCore;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.NetworkChecker;
import com.solnonia.vtlib.util.StateChangeHandler;

import java.util.Set;

/**
 * Declared abstract and holding only static methods, so it cannot be instantiated directly;
 * callers reach every builder through the class name, as the factories here do.
 */
public abstract class BackgroundServiceModule {

    /**
     * The thread is started before it is returned because HandlerThread.getLooper() returns null
     * for a thread that was never started, and createHandler would then fail. It runs at
     * THREAD_PRIORITY_BACKGROUND, and nothing here quits it.
     */
    public static HandlerThread createServiceThread() {
        HandlerThread handlerThread = new HandlerThread("VtServiceThread", THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        return handlerThread;
    }

    /**
     * getLooper() waits until the started thread has prepared its looper, so the Handler is bound
     * to that looper and anything posted to it runs on that thread in queue order.
     */
    public static Handler createHandler(HandlerThread handlerThread) {
        return new Handler(handlerThread.getLooper());
    }

    public static LocationManager getLocationManager(Context app) {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The session is not built here; it is whatever UserSessionManager.requireBackgroundSession
     * hands back.
     */
    public static IUserSession getUserSession(UserSessionManager appMgr) {
        return appMgr.requireBackgroundSession();
    }

    /**
     * Reads the util from the session passed in, so it follows whichever session getUserSession
     * supplied.
     */
    public static IUserPreferenceUtil getUserPreferenceUtil(IUserSession userSession) {
        return userSession.getUserPreferenceUtil();
    }

    /**
     * Passes its seven arguments to the DriverStatusPoller constructor in the same order, and
     * DriverStatusPollerFactory relies on that order.
     */
    public static DriverStatusPoller newDriverStatusPoller(
            Context app,
            AccountPropertyReader userUtil,
            VtDevicePreferences prefs,
            DriverStatusUploader statusUploader,
            SharedPreferences sharedPreferences,
            IUserSession userSession,
            Handler handler
    ) {
        return new DriverStatusPoller(
                app,
                userUtil,
                prefs,
                statusUploader,
                sharedPreferences,
                userSession,
                handler
        );
    }

    public static DriverViolationCore newViolationService(
            Context app,
            Handler handler,
            IUserSession userSession,
            VtDevicePreferences prefs,
            SharedPreferences sharedPreferences
    ) {
        return new DriverViolationCore(
                app,
                handler,
                userSession,
                prefs,
                sharedPreferences
        );
    }

    /**
     * Takes both the UserSessionManager and the IUserSession, and forwards all eleven arguments in
     * the declared order to the LocationService constructor.
     */
    public static LocationService newLocationService(
            UserSessionManager appContext,
            Context app,
            Handler handler,
            IUserSession userSession,
            EldMalfunctionProvider database,
            EventFactory eventFactory,
            VtDevicePreferences prefs,
            SharedPreferences sharedPreferences,
            LocationManager locationManager,
            StateChangeHandler timer,
            ShortHaulAirMilesWarner hosRules
    ) {
        return new LocationService(
                appContext,
                app,
                handler,
                userSession,
                database,
                eventFactory,
                prefs,
                sharedPreferences,
                locationManager,
                timer,
                hosRules
        );
    }

    /**
     * The tests arrive as one Set, so entries that are equal by equals are already a single entry.
     * The set reference is handed straight to the constructor.
     */
    public static MalfunctionComplianceService newMalfunctionService(
            Context app,
            Handler handler,
            IUserSession userSession,
            Set<ComplianceTest> tests,
            VtDevicePreferences prefs,
            SharedPreferences sharedPreferences
    ) {
        return new MalfunctionComplianceService(
                app,
                handler,
                userSession,
                tests,
                prefs,
                sharedPreferences
        );
    }

    /**
     * Each test builder returns the ComplianceTest interface rather than its concrete class, which
     * matches the element type of the Set that newMalfunctionService takes.
     */
    public static ComplianceTest newEldMalfunctionTest(
            IUserSession userSession,
            Handler handler,
            EldMalfunctionProvider database,
            VtDevicePreferences prefs
    ) {
        return new EldMalfunctionTest(
                userSession,
                handler,
                database,
                prefs
        );
    }

    /**
     * Like newEldMalfunctionTest but with an EventFactory, passed as the fourth constructor
     * argument.
     */
    public static ComplianceTest newBatteryChargingTest(
            IUserSession userSession,
            Handler handler,
            EldMalfunctionProvider database,
            EventFactory eventFactory,
            VtDevicePreferences prefs
    ) {
        return new BatteryChargingTest(
                userSession,
                handler,
                database,
                eventFactory,
                prefs
        );
    }

    /**
     * Adds the DriverHistoryDao between the EldMalfunctionProvider and the preferences.
     */
    public static ComplianceTest newPowerLossTest(
            IUserSession userSession,
            Handler handler,
            EldMalfunctionProvider database,
            DriverHistoryDao driverDao,
            VtDevicePreferences prefs
    ) {
        return new PowerLossTest(
                userSession,
                handler,
                database,
                driverDao,
                prefs
        );
    }

    public static ComplianceTest newSyncTest(
            IUserSession userSession,
            Handler handler,
            EldMalfunctionProvider database,
            VtDevicePreferences prefs
    ) {
        return new SyncTest(
                userSession,
                handler,
                database,
                prefs
        );
    }

    /**
     * This is the only builder here that takes a SyncRequestManager, and it goes last to the
     * constructor.
     */
    public static ComplianceTest newDriverHistorySyncTest(
            IUserSession userSession,
            Handler handler,
            DriverHistoryDao driverDao,
            EldMalfunctionProvider database,
            EventFactory eventFactory,
            VtDevicePreferences prefs,

            SyncRequestManager syncRequestManager
    ) {
        return new DriverHistorySyncTest(
                userSession,
                handler,
                driverDao,
                database,
                eventFactory,
                prefs,
                syncRequestManager
        );
    }

    /**
     * Parameter order differs from the constructor's. The test gets database and settings third
     * and fourth, then driverSettings and clock, and userSession seventh.
     * NetworkSettingsTestFactory passes values in this method's order, so the two must change
     * together.
     */
    public static ComplianceTest newNetworkSettingsTest(
            AccountPropertyReader userUtil,
            VtDevicePreferences prefs,
            IUserSession userSession,
            DriverSettings driverSettings,
            NetworkChecker clock,
            EldMalfunctionProvider database,
            EventFactory settings,
            Handler handler
    ) {
        return new NetworkSettingsTest(
                userUtil,
                prefs,
                database,
                settings,
                driverSettings,
                clock,
                userSession,
                handler
        );
    }
}
