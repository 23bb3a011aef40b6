package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Despite its general name, this factory only builds the EldMalfunctionTest, through
 * ServiceModule2.newEldMalfunctionTest.
 */
public final class ComplianceTestFactory implements a.a.d {
    private final javax.a.a_2<IUserSession> sessionProvider;

    private final javax.a.a_2<Handler> handlerProvider;

    private final javax.a.a_2<EldMalfunctionProvider> databaseProvider;

    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;

    public ComplianceTestFactory(
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider) {
        this.sessionProvider = sessionProvider;
        this.handlerProvider = handlerProvider;
        this.databaseProvider = databaseProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public Object b() {
        return get();
    }

    public ComplianceTest get() {
        // Nothing is cached, so every get() builds a new test.
        return provideComplianceTest(sessionProvider, handlerProvider, databaseProvider, preferencesProvider);
    }

    public static ComplianceTest provideComplianceTest(
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider) {
        // b() is called once on each provider per build, in the order session, handler, database,
        // preferences.
        return checkedComplianceTest(sessionProvider.b(), handlerProvider.b(), databaseProvider.b(), preferencesProvider.b());
    }

    public static ComplianceTestFactory create(
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider) {
        return new ComplianceTestFactory(sessionProvider, handlerProvider, databaseProvider, preferencesProvider);
    }

    public static ComplianceTest checkedComplianceTest(
            IUserSession userSession, Handler handler, EldMalfunctionProvider database, VtDevicePreferences preferences) {
        // The built test is passed to a.a.h.a together with the @Provides message, never returned
        // directly.
        return a.a.h.a(
                ServiceModule2.newEldMalfunctionTest(userSession, handler, database, preferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
