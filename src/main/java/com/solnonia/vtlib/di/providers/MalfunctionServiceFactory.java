/*
 * Produces MalfunctionComplianceService instances. get() passes the six stored providers to
 * provideMalfunctionService, which reads each once and hands the values to
 * checkedMalfunctionService, where the module builds the service and the null check runs. The
 * compliance test set arrives through its own provider, so it is resolved at build time like the
 * other dependencies.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionComplianceService;

import java.util.Set;

/**
 * Builds a MalfunctionComplianceService through BackgroundServiceModule.newMalfunctionService.
 */
public final class MalfunctionServiceFactory implements Factory<MalfunctionComplianceService> {

    private final Provider<Context> contextProvider;
    private final Provider<Handler> handlerProvider;
    private final Provider<IUserSession> sessionProvider;
    /**
     * Supplies the whole Set of tests in one get() rather than one provider per test, and this
     * factory neither adds nor removes tests.
     */
    private final Provider<Set<ComplianceTest>> complianceTestsProvider;
    private final Provider<VtDevicePreferences> preferencesProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public MalfunctionServiceFactory(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Set<ComplianceTest>> complianceTestsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.complianceTestsProvider = complianceTestsProvider;
        this.preferencesProvider = preferencesProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Returns a new service on each call, since the module builder constructs one with new.
     */
    @Override
    public MalfunctionComplianceService get() {
        return provideMalfunctionService(contextProvider, handlerProvider, sessionProvider, complianceTestsProvider, preferencesProvider, sharedPreferencesProvider);
    }

    /**
     * Reads providers from left to right, so the test set is read after the session and before the
     * preferences. A provider that throws stops the build there.
     */
    public static MalfunctionComplianceService provideMalfunctionService(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Set<ComplianceTest>> complianceTestsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return checkedMalfunctionService(contextProvider.get(), handlerProvider.get(), sessionProvider.get(), complianceTestsProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get());
    }

    /**
     * Static equivalent of the constructor, with the same six providers in the same order.
     */
    public static MalfunctionServiceFactory create(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Set<ComplianceTest>> complianceTestsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return new MalfunctionServiceFactory(contextProvider, handlerProvider, sessionProvider, complianceTestsProvider, preferencesProvider, sharedPreferencesProvider);
    }

    /**
     * Arguments follow the module's order: Context, Handler, session, tests, then the two
     * preference stores.
     */
    public static MalfunctionComplianceService checkedMalfunctionService(
            Context app, Handler h, IUserSession userSession, Set<ComplianceTest> tests, VtDevicePreferences prefs, SharedPreferences sharedPreferences) {
        // The service passes through Preconditions.checkNotNull with the @Provides message before it is returned.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newMalfunctionService(app, h, userSession, tests, prefs, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
