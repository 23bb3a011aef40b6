/*
 * Supplies one ComplianceTest per request from four stored providers. get() passes them to
 * provideComplianceTest, which reads each one and hands the values to checkedComplianceTest, where
 * the module builds the test and the null check runs. The constructor and create() build the same
 * factory, and the three static methods also work without an instance.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Despite its general name, this factory only builds the EldMalfunctionTest, through
 * BackgroundServiceModule.newEldMalfunctionTest.
 */
public final class ComplianceTestFactory implements Factory<ComplianceTest> {
    /**
     * Providers are stored instead of their values, so every get() reads them again at build time.
     */
    private final Provider<IUserSession> sessionProvider;

    private final Provider<Handler> handlerProvider;

    private final Provider<EldMalfunctionProvider> databaseProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    public ComplianceTestFactory(
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<VtDevicePreferences> preferencesProvider) {
        this.sessionProvider = sessionProvider;
        this.handlerProvider = handlerProvider;
        this.databaseProvider = databaseProvider;
        this.preferencesProvider = preferencesProvider;
    }

    /**
     * No caching is done here, and every call returns a new EldMalfunctionTest because the module
     * builder calls new each time.
     */
    @Override
    public ComplianceTest get() {
        return provideComplianceTest(sessionProvider, handlerProvider, databaseProvider, preferencesProvider);
    }

    public static ComplianceTest provideComplianceTest(
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<VtDevicePreferences> preferencesProvider) {
        // get() is called once on each provider per build, in the order session, handler, database,
        // preferences.
        return checkedComplianceTest(sessionProvider.get(), handlerProvider.get(), databaseProvider.get(), preferencesProvider.get());
    }

    /**
     * Same as the constructor, with the same four providers in the same order.
     */
    public static ComplianceTestFactory create(
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<VtDevicePreferences> preferencesProvider) {
        return new ComplianceTestFactory(sessionProvider, handlerProvider, databaseProvider, preferencesProvider);
    }

    /**
     * If the value were null, checkNotNull would throw a NullPointerException carrying that
     * message. The module builder uses new, so a value always comes back.
     */
    public static ComplianceTest checkedComplianceTest(
            IUserSession userSession, Handler handler, EldMalfunctionProvider database, VtDevicePreferences preferences) {
        // The built test is passed to Preconditions.checkNotNull together with the @Provides message, never returned
        // directly.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newEldMalfunctionTest(userSession, handler, database, preferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
