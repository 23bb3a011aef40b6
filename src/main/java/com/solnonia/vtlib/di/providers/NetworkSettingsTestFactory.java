package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.api.DriverSettings;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.NetworkChecker;

/**
 * Builds the NetworkSettingsTest through ServiceModule2.newNetworkSettingsTest and reads all eight
 * providers again on every build.
 */
public final class NetworkSettingsTestFactory implements a.a.d {
    private final javax.a.a_2<AccountPropertyReader> userUtilProvider;

    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;

    private final javax.a.a_2<IUserSession> sessionProvider;

    private final javax.a.a_2<DriverSettings> driverSettingsProvider;

    /**
     * Named clock, but this field holds the NetworkChecker provider, and the name is kept through
     * every method below.
     */
    private final javax.a.a_2<NetworkChecker> clockProvider;

    private final javax.a.a_2<EldMalfunctionProvider> databaseProvider;

    /**
     * Named settings, but this field holds the EventFactory provider.
     */
    private final javax.a.a_2<EventFactory> settingsProvider;

    private final javax.a.a_2<Handler> handlerProvider;

    /**
     * The constructor and create() take providers in the order of newNetworkSettingsTest, not the
     * order of the test's constructor. ServiceModule2 does the reordering.
     */
    public NetworkSettingsTestFactory(
            javax.a.a_2<AccountPropertyReader> userUtilProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<DriverSettings> driverSettingsProvider,
            javax.a.a_2<NetworkChecker> clockProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<EventFactory> settingsProvider,
            javax.a.a_2<Handler> handlerProvider) {
        this.userUtilProvider = userUtilProvider;
        this.preferencesProvider = preferencesProvider;
        this.sessionProvider = sessionProvider;
        this.driverSettingsProvider = driverSettingsProvider;
        this.clockProvider = clockProvider;
        this.databaseProvider = databaseProvider;
        this.settingsProvider = settingsProvider;
        this.handlerProvider = handlerProvider;
    }

    @Override
    public Object b() {
        return get();
    }

    public ComplianceTest get() {
        // Nothing is cached, so each call yields a new test.
        return provideNetworkSettingsTest(userUtilProvider, preferencesProvider, sessionProvider, driverSettingsProvider, clockProvider, databaseProvider, settingsProvider, handlerProvider);
    }

    public static ComplianceTest provideNetworkSettingsTest(javax.a.a_2<AccountPropertyReader> userUtilProvider, javax.a.a_2<VtDevicePreferences> preferencesProvider, javax.a.a_2<IUserSession> sessionProvider, javax.a.a_2<DriverSettings> driverSettingsProvider, javax.a.a_2<NetworkChecker> clockProvider, javax.a.a_2<EldMalfunctionProvider> databaseProvider, javax.a.a_2<EventFactory> settingsProvider, javax.a.a_2<Handler> handlerProvider) {
        // Providers are read left to right, once each per build.
        return checkedNetworkSettingsTest(userUtilProvider.b(), preferencesProvider.b(), sessionProvider.b(), driverSettingsProvider.b(), clockProvider.b(), databaseProvider.b(), settingsProvider.b(), handlerProvider.b());
    }

    public static NetworkSettingsTestFactory create(
            javax.a.a_2<AccountPropertyReader> userUtilProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<DriverSettings> driverSettingsProvider,
            javax.a.a_2<NetworkChecker> clockProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<EventFactory> settingsProvider,
            javax.a.a_2<Handler> handlerProvider) {
        return new NetworkSettingsTestFactory(
                userUtilProvider, preferencesProvider, sessionProvider,
                driverSettingsProvider, clockProvider, databaseProvider,
                settingsProvider, handlerProvider);
    }

    public static ComplianceTest checkedNetworkSettingsTest(
            AccountPropertyReader userUtil, VtDevicePreferences prefs, IUserSession userSession,
            DriverSettings driverSettings, NetworkChecker clock, EldMalfunctionProvider database,
            EventFactory settings, Handler handler) {
        // The built test goes through a.a.h.a with the @Provides message before it is returned.
        return a.a.h.a(
                ServiceModule2.newNetworkSettingsTest(userUtil, prefs, userSession,
                        driverSettings, clock, database, settings, handler), "Cannot return null from a non-@Nullable @Provides method");
    }
}
