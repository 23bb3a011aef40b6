/*
 * Produces LocationService instances by reading eleven providers and passing their values, in a
 * fixed order, to the module builder behind a null check. get() goes through
 * provideLocationService, which reads each provider once and calls checkedLocationService. That
 * method can also be called directly with values already in hand. The module constructs with new
 * and nothing is cached, so each request yields a new service.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;

import com.solnonia.hos.calculation.ShortHaulAirMilesWarner;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.location.LocationService;
import com.solnonia.vtlib.util.StateChangeHandler;

/**
 * Builds a LocationService with eleven dependencies through BackgroundServiceModule.newLocationService.
 */
public final class LocationServiceFactory implements Factory<LocationService> {
    /**
     * appProvider supplies the UserSessionManager and sessionProvider the IUserSession. Both reach
     * the service, the manager as the first argument and the session as the fourth.
     */
    private final Provider<UserSessionManager> appProvider;

    private final Provider<Context> contextProvider;

    private final Provider<Handler> handlerProvider;

    private final Provider<IUserSession> sessionProvider;

    private final Provider<EldMalfunctionProvider> databaseProvider;

    /**
     * Supplies the EventFactory that reaches newLocationService as eventFactory.
     */
    private final Provider<EventFactory> settingsProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    private final Provider<SharedPreferences> sharedPreferencesProvider;

    private final Provider<LocationManager> locationManagerProvider;

    private final Provider<StateChangeHandler> timerProvider;

    private final Provider<ShortHaulAirMilesWarner> hosRulesProvider;

    public LocationServiceFactory(
            Provider<UserSessionManager> appProvider,
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<EventFactory> settingsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<LocationManager> locationManagerProvider,
            Provider<StateChangeHandler> timerProvider,
            Provider<ShortHaulAirMilesWarner> hosRulesProvider) {
        this.appProvider = appProvider;
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.databaseProvider = databaseProvider;
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.locationManagerProvider = locationManagerProvider;
        this.timerProvider = timerProvider;
        this.hosRulesProvider = hosRulesProvider;
    }

    /**
     * Builds on every call, so no two calls share a LocationService.
     */
    @Override
    public LocationService get() {
        return provideLocationService(appProvider, contextProvider, handlerProvider, sessionProvider, databaseProvider, settingsProvider, preferencesProvider, sharedPreferencesProvider, locationManagerProvider, timerProvider, hosRulesProvider);
    }

    /**
     * Reads each provider once, from appProvider to hosRulesProvider. If one throws, the later
     * providers are not read and no service is constructed.
     */
    public static LocationService provideLocationService(
            Provider<UserSessionManager> appProvider,
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<EventFactory> settingsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<LocationManager> locationManagerProvider,
            Provider<StateChangeHandler> timerProvider,
            Provider<ShortHaulAirMilesWarner> hosRulesProvider) {
        return checkedLocationService(appProvider.get(), contextProvider.get(), handlerProvider.get(), sessionProvider.get(), databaseProvider.get(), settingsProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get(), locationManagerProvider.get(), timerProvider.get(), hosRulesProvider.get());
    }

    /**
     * Static twin of the constructor, taking the same eleven providers in the same order.
     */
    public static LocationServiceFactory create(
            Provider<UserSessionManager> appProvider,
            Provider<Context> contextProvider,
            Provider<Handler> handlerProvider,
            Provider<IUserSession> sessionProvider,
            Provider<EldMalfunctionProvider> databaseProvider,
            Provider<EventFactory> settingsProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<LocationManager> locationManagerProvider,
            Provider<StateChangeHandler> timerProvider,
            Provider<ShortHaulAirMilesWarner> hosRulesProvider) {
        return new LocationServiceFactory(
                appProvider, contextProvider, handlerProvider,
                sessionProvider, databaseProvider, settingsProvider,
                preferencesProvider, sharedPreferencesProvider,
                locationManagerProvider, timerProvider, hosRulesProvider);
    }

    /**
     * The parameter named timerProvider holds a StateChangeHandler value, not a provider, and it
     * becomes the timer argument of newLocationService.
     */
    public static LocationService checkedLocationService(
            UserSessionManager appContext, Context app, Handler h,
            IUserSession userSession, EldMalfunctionProvider database, EventFactory eventFactory,
            VtDevicePreferences prefs, SharedPreferences sharedPreferences,
            LocationManager locationManager, StateChangeHandler timerProvider,
            ShortHaulAirMilesWarner hosRules) {
        // The built service passes through Preconditions.checkNotNull with the @Provides message before it is
        // returned.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newLocationService(
                        appContext, app, h, userSession, database,
                        eventFactory, prefs, sharedPreferences, locationManager,
                        timerProvider, hosRules), "Cannot return null from a non-@Nullable @Provides method");
    }
}
