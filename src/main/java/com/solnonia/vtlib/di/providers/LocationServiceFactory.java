package com.solnonia.vtlib.di.providers;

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
 * Builds a LocationService with eleven dependencies through ServiceModule2.newLocationService.
 */
public final class LocationServiceFactory implements a.a.d {
    /**
     * Named appProvider, but it supplies the UserSessionManager, which is passed first as
     * appContext.
     */
    private final javax.a.a_2<UserSessionManager> appProvider;

    private final javax.a.a_2<Context> contextProvider;

    private final javax.a.a_2<Handler> handlerProvider;

    private final javax.a.a_2<IUserSession> sessionProvider;

    private final javax.a.a_2<EldMalfunctionProvider> databaseProvider;

    /**
     * Named settingsProvider, but it supplies the EventFactory.
     */
    private final javax.a.a_2<EventFactory> settingsProvider;

    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;

    private final javax.a.a_2<SharedPreferences> sharedPreferencesProvider;

    private final javax.a.a_2<LocationManager> locationManagerProvider;

    /**
     * Supplies the StateChangeHandler. In checkedLocationService the name timerProvider is reused
     * for the resolved handler itself, not a provider.
     */
    private final javax.a.a_2<StateChangeHandler> timerProvider;

    /**
     * Named hosRulesProvider, and it supplies the ShortHaulAirMilesWarner.
     */
    private final javax.a.a_2<ShortHaulAirMilesWarner> hosRulesProvider;

    /**
     * Provider order matches newLocationService and the LocationService constructor. Keep it in
     * step when adding a dependency.
     */
    public LocationServiceFactory(
            javax.a.a_2<UserSessionManager> appProvider,
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<EventFactory> settingsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<LocationManager> locationManagerProvider,
            javax.a.a_2<StateChangeHandler> timerProvider,
            javax.a.a_2<ShortHaulAirMilesWarner> hosRulesProvider) {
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

    @Override
    public Object b() {
        return get();
    }

    public LocationService get() {
        // Nothing is cached, so each call builds a new LocationService.
        return provideLocationService(appProvider, contextProvider, handlerProvider, sessionProvider, databaseProvider, settingsProvider, preferencesProvider, sharedPreferencesProvider, locationManagerProvider, timerProvider, hosRulesProvider);
    }

    public static LocationService provideLocationService(
            javax.a.a_2<UserSessionManager> appProvider,
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<EventFactory> settingsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<LocationManager> locationManagerProvider,
            javax.a.a_2<StateChangeHandler> timerProvider,
            javax.a.a_2<ShortHaulAirMilesWarner> hosRulesProvider) {
        // Each of the eleven providers is read once per build, left to right.
        return checkedLocationService(appProvider.b(), contextProvider.b(), handlerProvider.b(), sessionProvider.b(), databaseProvider.b(), settingsProvider.b(), preferencesProvider.b(), sharedPreferencesProvider.b(), locationManagerProvider.b(), timerProvider.b(), hosRulesProvider.b());
    }

    public static LocationServiceFactory create(
            javax.a.a_2<UserSessionManager> appProvider,
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<Handler> handlerProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<EldMalfunctionProvider> databaseProvider,
            javax.a.a_2<EventFactory> settingsProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<LocationManager> locationManagerProvider,
            javax.a.a_2<StateChangeHandler> timerProvider,
            javax.a.a_2<ShortHaulAirMilesWarner> hosRulesProvider) {
        return new LocationServiceFactory(
                appProvider, contextProvider, handlerProvider,
                sessionProvider, databaseProvider, settingsProvider,
                preferencesProvider, sharedPreferencesProvider,
                locationManagerProvider, timerProvider, hosRulesProvider);
    }

    public static LocationService checkedLocationService(
            UserSessionManager appContext, Context app, Handler h,
            IUserSession userSession, EldMalfunctionProvider database, EventFactory eventFactory,
            VtDevicePreferences prefs, SharedPreferences sharedPreferences,
            LocationManager locationManager, StateChangeHandler timerProvider,
            ShortHaulAirMilesWarner hosRules) {
        // The built service passes through a.a.h.a with the @Provides message before it is
        // returned.
        return a.a.h.a(
                ServiceModule2.newLocationService(
                        appContext, app, h, userSession, database,
                        eventFactory, prefs, sharedPreferences, locationManager,
                        timerProvider, hosRules), "Cannot return null from a non-@Nullable @Provides method");
    }
}
