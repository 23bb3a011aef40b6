package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionComplianceService;

import java.util.Set;

/**
 * Builds a MalfunctionComplianceService through ServiceModule2.newMalfunctionService.
 */
public final class MalfunctionServiceFactory implements a.a.d {

    private final javax.a.a_2<Context> contextProvider;
    private final javax.a.a_2<Handler> handlerProvider;
    private final javax.a.a_2<IUserSession> sessionProvider;
    /**
     * Supplies the whole set of compliance tests. The service receives whatever set this provider
     * returns on each build, and nothing here copies it.
     */
    private final javax.a.a_2<Set<ComplianceTest>> complianceTestsProvider;
    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;
    private final javax.a.a_2<SharedPreferences> sharedPreferencesProvider;

    /**
     * Order is context, handler, session, tests, device preferences, shared preferences, matching
     * newMalfunctionService.
     */
    public MalfunctionServiceFactory(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Set<ComplianceTest>> complianceTestsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.complianceTestsProvider = complianceTestsProvider;
        this.preferencesProvider = preferencesProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public Object b() {
        return get();
    }

    public MalfunctionComplianceService get() {
        // Nothing is cached, so each call builds a new service around a freshly read set.
        return provideMalfunctionService(contextProvider, handlerProvider, sessionProvider, complianceTestsProvider, preferencesProvider, sharedPreferencesProvider);
    }

    public static MalfunctionComplianceService provideMalfunctionService(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Set<ComplianceTest>> complianceTestsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        // Each provider is read once per build, left to right.
        return checkedMalfunctionService(contextProvider.b(), handlerProvider.b(), sessionProvider.b(), complianceTestsProvider.b(), preferencesProvider.b(), sharedPreferencesProvider.b());
    }

    public static MalfunctionServiceFactory create(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Set<ComplianceTest>> complianceTestsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        return new MalfunctionServiceFactory(contextProvider, handlerProvider, sessionProvider, complianceTestsProvider, preferencesProvider, sharedPreferencesProvider);
    }

    public static MalfunctionComplianceService checkedMalfunctionService(
            Context app, Handler h, IUserSession userSession, Set<ComplianceTest> tests, VtDevicePreferences prefs, SharedPreferences sharedPreferences) {
        // The service passes through a.a.h.a with the @Provides message before it is returned.
        return a.a.h.a(
                ServiceModule2.newMalfunctionService(app, h, userSession, tests, prefs, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
