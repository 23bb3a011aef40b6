/*
 * Produces the network-settings ComplianceTest. get() forwards the eight stored providers to
 * provideNetworkSettingsTest, which reads each once in declared order and calls
 * checkedNetworkSettingsTest, where the module builds the test and the null check runs. Each
 * request builds a new test, since the module constructs one with new.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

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
 * Builds the NetworkSettingsTest through BackgroundServiceModule.newNetworkSettingsTest and reads all eight
 * providers again on every build.
 */
public final class NetworkSettingsTestFactory implements Factory<ComplianceTest> {
    private final Provider<AccountPropertyReader> userUtilProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    private final Provider<IUserSession> sessionProvider;

    private final Provider<DriverSettings> driverSettingsProvider;

    /**
     * clockProvider supplies the NetworkChecker that the module passes on as clock, and
     * settingsProvider below supplies an EventFactory.
     */
    private final Provider<NetworkChecker> clockProvider;

    private final Provider<EldMalfunctionProvider> databaseProvider;

    private final Provider<EventFactory> settingsProvider;

    private final Provider<Handler> handlerProvider;

    /**
     * The constructor and create() take providers in the order of newNetworkSettingsTest, not the
     * order of the test's constructor. BackgroundServiceModule does the reordering.
     */
    public NetworkSettingsTestFactory(
            Provider<AccountPropertyReader> userUtilProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<IUserSession> sessionProvider,
            Provider<DriverSettings> driverSettingsProvider,
            Provider<NetworkChecker> clockProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<EventFactory> settingsProvider,
            Provider<Handler> handlerProvider) {
        this.userUtilProvider = userUtilProvider;
        this.preferencesProvider = preferencesProvider;
        this.sessionProvider = sessionProvider;
        this.driverSettingsProvider = driverSettingsProvider;
        this.clockProvider = clockProvider;
        this.databaseProvider = databaseProvider;
        this.settingsProvider = settingsProvider;
        this.handlerProvider = handlerProvider;
    }

    /**
     * Passes all eight providers unchanged to the static builder and keeps no value between calls.
     */
    @Override
    public ComplianceTest get() {
        return provideNetworkSettingsTest(userUtilProvider, preferencesProvider, sessionProvider, driverSettingsProvider, clockProvider, databaseProvider, settingsProvider, handlerProvider);
    }

    /**
     * Calls get() once per provider, from userUtilProvider to handlerProvider. A provider that
     * throws ends the build before any later provider is read.
     */
    public static ComplianceTest provideNetworkSettingsTest(Provider<AccountPropertyReader> userUtilProvider, Provider<VtDevicePreferences> preferencesProvider, Provider<IUserSession> sessionProvider, Provider<DriverSettings> driverSettingsProvider, Provider<NetworkChecker> clockProvider, Provider<EldMalfunctionProvider> databaseProvider, Provider<EventFactory> settingsProvider, Provider<Handler> handlerProvider) {
        return checkedNetworkSettingsTest(userUtilProvider.get(), preferencesProvider.get(), sessionProvider.get(), driverSettingsProvider.get(), clockProvider.get(), databaseProvider.get(), settingsProvider.get(), handlerProvider.get());
    }

    /**
     * Static form of the constructor, with the same eight providers in the same order.
     */
    public static NetworkSettingsTestFactory create(
            Provider<AccountPropertyReader> userUtilProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<IUserSession> sessionProvider,
            Provider<DriverSettings> driverSettingsProvider,
            Provider<NetworkChecker> clockProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<EventFactory> settingsProvider,
            Provider<Handler> handlerProvider) {
        return new NetworkSettingsTestFactory(
                userUtilProvider, preferencesProvider, sessionProvider,
                driverSettingsProvider, clockProvider, databaseProvider,
                settingsProvider, handlerProvider);
    }

    /**
     * Takes values that are already resolved and in the module's order, so the test can be built
     * without providers. Null arguments reach the module as they are.
     */
    public static ComplianceTest checkedNetworkSettingsTest(
            AccountPropertyReader userUtil, VtDevicePreferences prefs, IUserSession userSession,
            DriverSettings driverSettings, NetworkChecker clock, EldMalfunctionProvider database,
            EventFactory settings, Handler handler) {
        // The built test goes through Preconditions.checkNotNull with the @Provides message before it is returned.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newNetworkSettingsTest(userUtil, prefs, userSession,
                        driverSettings, clock, database, settings, handler), "Cannot return null from a non-@Nullable @Provides method");
    }
}
