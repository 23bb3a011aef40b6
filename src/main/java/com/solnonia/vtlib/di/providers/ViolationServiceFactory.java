package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_violation.DriverViolationCore;

/**
 * Builds a DriverViolationCore through ServiceModule2.newViolationService.
 */
public final class ViolationServiceFactory implements a.a.d {
    private final javax.a.a_2<Context> contextProvider;

    private final javax.a.a_2<Handler> handlerProvider;

    private final javax.a.a_2<IUserSession> sessionProvider;

    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;

    private final javax.a.a_2<SharedPreferences> sharedPreferencesProvider;

    /**
     * Order is context, handler, session, device preferences, shared preferences. This is the same
     * order used by newViolationService and the DriverViolationCore constructor.
     */
    public ViolationServiceFactory(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.preferencesProvider = preferencesProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public Object b() {
        return get();
    }

    public DriverViolationCore get() {
        // Nothing is cached, so every call returns a new DriverViolationCore.
        return provideViolationService(contextProvider, handlerProvider, sessionProvider, preferencesProvider, sharedPreferencesProvider);
    }

    public static DriverViolationCore provideViolationService(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        // Each provider is read once per build, left to right.
        return checkedViolationService(contextProvider.b(), handlerProvider.b(), sessionProvider.b(), preferencesProvider.b(), sharedPreferencesProvider.b());
    }

    public static ViolationServiceFactory create(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider) {
        return new ViolationServiceFactory(contextProvider, handlerProvider, sessionProvider, preferencesProvider, sharedPreferencesProvider);
    }

    public static DriverViolationCore checkedViolationService(
            Context app, Handler h, IUserSession userSession, VtDevicePreferences prefs, SharedPreferences sharedPreferences) {
        // The result passes through a.a.h.a with the @Provides message before it is returned.
        return a.a.h.a(
                ServiceModule2.newViolationService(app, h, userSession, prefs, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
