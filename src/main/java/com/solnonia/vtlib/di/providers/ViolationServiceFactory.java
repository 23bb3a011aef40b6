/*
 * Produces DriverViolationCore instances. get() hands the five stored providers to
 * provideViolationService, which reads each once and calls checkedViolationService, where the
 * module builds the service and the null check runs. Each request yields a new instance, since the
 * module constructs with new.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_violation.DriverViolationCore;

/**
 * Builds a DriverViolationCore through BackgroundServiceModule.newViolationService.
 */
public final class ViolationServiceFactory implements Factory<DriverViolationCore> {
    /**
     * The providers stay unresolved until a build, so creating the factory reads no dependency.
     */
    private final Provider<Context> contextProvider;

    private final Provider<Handler> handlerProvider;

    private final Provider<IUserSession> sessionProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public ViolationServiceFactory(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.preferencesProvider = preferencesProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Builds a new service on every call, and this factory does no caching of its own.
     */
    @Override
    public DriverViolationCore get() {
        return provideViolationService(contextProvider, handlerProvider, sessionProvider, preferencesProvider, sharedPreferencesProvider);
    }

    /**
     * Providers are read in the order Context, Handler, session, device preferences,
     * SharedPreferences, which matches both the module builder and the DriverViolationCore
     * constructor.
     */
    public static DriverViolationCore provideViolationService(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return checkedViolationService(contextProvider.get(), handlerProvider.get(), sessionProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get());
    }

    /**
     * Static equivalent of the constructor, taking the same five providers in the same order.
     */
    public static ViolationServiceFactory create(
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return new ViolationServiceFactory(contextProvider, handlerProvider, sessionProvider, preferencesProvider, sharedPreferencesProvider);
    }

    /**
     * Takes values that are already resolved, so the service can be built without providers. Any
     * null among them is passed to the module as it is.
     */
    public static DriverViolationCore checkedViolationService(
            Context app, Handler h, IUserSession userSession, VtDevicePreferences prefs, SharedPreferences sharedPreferences) {
        // The result passes through Preconditions.checkNotNull with the @Provides message before it is returned.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newViolationService(app, h, userSession, prefs, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
